/*
 * Drives a Bluetooth card reader through the ZFmPosCmd handle bound to the device address given to
 * the constructor, and exposes it as an ICardCommTech. Presence checks in connect, isConnected and
 * the no-argument seekCard each query card status and then reboot the reader. transceive passes
 * APDUs through. When the reader asks for authentication, it answers with a random challenge and a
 * 3DES MAC under the key from setDevVerKey, then resends, so that key has to be set before such
 * cards are read. The handler-based seekCard schedules an AutoReadTimerTask on a single-thread
 * executor, and stopSeekCard shuts that executor down.
 */
package com.soldavan.cardsdk.impl;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.NewDES;
import com.zfmpos.command.ZFmPosCmd;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZFBltReader implements ICardCommTech {

    /**
     * Reader handle looked up by the device's Bluetooth address; it stays null when the
     * constructor gets no device, and every card command goes through it.
     */
    private ZFmPosCmd mPosCmd;
    private Logger logger = Logger.getLogger(ZFMPosTech.class);
    private String devCertNo = null;
    /**
     * The executor and its polling task together mark an active asynchronous card search: seekCard
     * refuses to start while either is live, and stopSeekCard clears both.
     */
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;
    /**
     * Key stored by setDevVerKey and used by transceive to compute the authentication MAC; while
     * it is empty, an authentication demand ends with ERROR_NOKEY.
     */
    private String mDevKey;

    public ZFBltReader(BluetoothDevice device) {
        if (device != null) {
            mPosCmd = ZFmPosCmd.getInstance(device.getAddress());
        }
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_ZF_BLT;
    }

    @Override
    public byte[] transceive(byte []apdu_cmd) {
        byte []arrReturnData = new byte[256];
        byte []arrReturnDataLength = new byte[2];
        int iReturnValue;
        int iReturnDataLength;
        // Only an exception from the authentication call uses up a retry; a successful
        // authentication falls through to the loop condition and resends the same APDU.
        int retryCnt = 2;
        byte []arrRealReturnData = null;
        do {
            try {
                //发送APDU接口调用
                iReturnValue = mPosCmd.ZF_ReadOrWriteCard(apdu_cmd, apdu_cmd.length, arrReturnData, arrReturnDataLength);
                if(iReturnValue==0){
                    // The reader reports the response length as two big-endian bytes, e.g. {0x01,
                    // 0x02} gives 258; a length beyond the 256-byte buffer makes arraycopy throw,
                    // which the outer catch turns into ERROR_EXCEPT.
                    iReturnDataLength = (arrReturnDataLength[0]&0xff)<<8 | (arrReturnDataLength[1]&0xff);
                    logger.i("apdu resp len:%d", iReturnDataLength);
                    arrRealReturnData = new byte[iReturnDataLength];
                    System.arraycopy(arrReturnData, 0,  arrRealReturnData, 0, iReturnDataLength);
                    return arrRealReturnData;
                }else if(iReturnValue==1101){
                    logger.i("APDU需要认证...%d", iReturnValue);
                    if(TextUtils.isEmpty(mDevKey)) {
                        return Iso7816.Response.ERROR_NOKEY;
                    }

                    // The dash-free random UUID only seeds the native generator; the 4-unit random
                    // it returns is both sent as the challenge bytes and MACed with the device
                    // key.
                    String seekid = UUID.randomUUID().toString().replaceAll("-", "");
                    String random = Jni.getRandom(4, seekid);
                    byte []src = Util.HexStringToByteArray(random);
                    String macStr = NewDES.PBOC_3DES_MAC(random, mDevKey);

                    if(TextUtils.isEmpty(macStr)) {
                        return Iso7816.Response.ERROR_NOMAC;
                    }
                    logger.i("ZF Dev Mac:%s", macStr);
                    // Only the first 8 hex characters of the MAC, that is 4 bytes, are sent to the
                    // reader.
                    byte []mac = Util.HexStringToByteArray(macStr.substring(0, 8));

                    try {
                        iReturnValue = mPosCmd.ZF_IntAuthDev(src, src.length, mac);
                        if(iReturnValue==0) {
                            logger.i("认证成功...%d", iReturnValue);
                        }else{
                            logger.e("认证失败...%d", iReturnValue);
                            arrRealReturnData = Iso7816.Response.ERROR_AUTH;
                            return arrRealReturnData;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // continue in a do-while jumps to the retryCnt check, so after two failed
                        // authentication calls the loop ends and null is returned.
                        retryCnt--;
                        continue;
                    }
                }else {
                    logger.e("APDU透传失败：%d", iReturnValue);
                    return Iso7816.Response.ERROR_TRANS;
                }
            } catch (Exception exp) {
                // Any other exception, including an out-of-range copy or a null reader handle,
                // ends the call with ERROR_EXCEPT and no retry.
                return Iso7816.Response.ERROR_EXCEPT;
            }
        } while (retryCnt>0);

        return arrRealReturnData;
    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {
    }
    @Override
    public int connect() throws MyException {
        // Connected means a card is present (status 0) and the reader reboot succeeds; either
        // failure throws with the same insert-card prompt that putCardTips returns.
        int iReturnValue = mPosCmd.ZF_CheckCardStauts();
        if(iReturnValue==0){
            iReturnValue = mPosCmd.ZF_CardReaderReboot();
            if(iReturnValue==0) {
                return 0;
            }else{
                throw new MyException("请正确插入鲁通卡");
            }
        }else{
            throw new MyException("请正确插入鲁通卡");
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isConnected() {
        // Same two-step probe as connect, so each check also reboots the reader; any nonzero
        // status gives false.
        int iReturnValue = mPosCmd.ZF_CheckCardStauts();
        if(iReturnValue==0){
            iReturnValue = mPosCmd.ZF_CardReaderReboot();
            if(iReturnValue==0) {
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void setTimeOut(int millsecons) {

    }

    @Override
    public String putCardTips() {
        return "请正确插入鲁通卡";
    }

    @Override
    public int seekCard(int timeOutSecond, final XLResponseHandlerInterface responseHandler) {
        String strDesc = "";
        int result = -1;
        logger.i("ZFReader seekCard start...");
        //init args
        {
            // Guards run in order: a null handler or a different current tech tag gives -1, a live
            // executor gives -2 and a leftover task gives -3; only after all of them does polling
            // start.
            if (null == responseHandler) {
                strDesc = "the arg handler is null, please check";
            } else if (CardManager.getTagID() != SysConstant.TECH_TAG_ZF_BLT) {
                strDesc = "please init tech tag first, please check";
            } else if (null != execSeekCard && !execSeekCard.isTerminated()) {//seekCard函数不可以重复调用,在不手动调用停止函数或者刷到卡时
                strDesc = "the Scheduled seekCard Task is running??";
                result = -2;
            } else {
                execSeekCard = Executors.newScheduledThreadPool(1);
                if (null == mAutoReadTask) {
                    mAutoReadTask = new AutoReadTimerTask(responseHandler);
                    try {
                        // Polling begins 500 ms after scheduling and then waits 900 ms between the
                        // end of one run and the start of the next.
                        execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500, 900, TimeUnit.MILLISECONDS);
                        result = 0;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        strDesc = exception.getMessage();
                        result = -4;
                    }
                } else {
                    strDesc = "the mAutoReadTask is not null ,is running??";
                    result = -3;
                }
            }
        }

        // Each failure is returned and also reported through the handler as a serialized Response,
        // when a handler exists.
        if (result != 0) {
            logger.e(strDesc);
            Response resp = new Response();
            resp.setResult(result);
            resp.setDesc(strDesc);
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(resp.toString());
            }
        }
        logger.i("ZFReader seekCard end...");
        return result;
    }

    @Override
    public int stopSeekCard() {
        // Clearing the task lets the next seekCard create a new one; shutdown lets a run in
        // progress finish but stops further runs.
        mAutoReadTask = null;
        if (null!=execSeekCard && !execSeekCard.isTerminated()) {
            execSeekCard.shutdown();
            execSeekCard = null;
        }

        return 0;
    }

    @Override
    public int seekCard() {
        int iReturnValue;
        // Returns 1 when a card is present and the reader reboots, 9 when the reboot fails, and 0
        // when no card is detected.
        iReturnValue = mPosCmd.ZF_CheckCardStauts();
        if(iReturnValue==0) {
            iReturnValue = mPosCmd.ZF_CardReaderReboot();
            if(iReturnValue==0) {
                return 1;
            }else{
                return 9;
            }
        }else{
            return 0;
        }
    }

    /**
     * Both directions hand the string and its length to the native library; the mode byte is not
     * consulted.
     */
    @Override
    public String enCryptData(byte encryptMode, String data) {
        //native加密
        return Jni.EncryptNetReq(data, data.length());
    }

    @Override
    public String deCryptData(byte decryptMode, String data) throws MyException {
        return Jni.DecryptNetResp(data, data.length());//native解密
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请插卡";
    }

    @Override
    public String getDevId() {
        try {
            // The reader fills length-prefixed buffers: byte 0 holds the length and the text
            // follows, so a 12-byte device ID needs 13 bytes.
            byte[] devid = new byte[13];
            byte[] mac = new byte[13];
            byte[] contractid = new byte[17];
            byte[] blteethname = new byte[17];
            int iReturnValue;
            if(mPosCmd==null){
                logger.e("ZF pos is null");
                return "";
            }
            iReturnValue = mPosCmd.ZF_GetDevInfo(devid, mac, contractid, blteethname);
            if (iReturnValue != 0) {
                return "";
            }

            int len = devid[0];
            // Only a 12-byte ID is accepted; any other prefix, a reader error or an exception
            // yields an empty string.
            if (len != 12) {
                return "";
            }
            byte[] devidbuf = new byte[12];
            System.arraycopy(devid, 1, devidbuf, 0, 12);
            // Bytes 1 to 12 become the ID, decoded with the platform default charset.
            String devId = new String(devidbuf);
            logger.i("ZF DevId:%s", devId);
            return devId;

        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int setDevVerKey(String key) {
        // An empty key is rejected with -1 and leaves any earlier key in place.
        if(TextUtils.isEmpty(key)) {
            return -1;
        }
        mDevKey = key;
        return 0;
    }
}
