/*
 * Drives a Bluetooth mPOS through a ZFmPosInterface handle bound to the device address, and
 * exposes it as an ICardCommTech for card reading and secure network messages. open, connect and
 * the no-argument seekCard all come down to opening the card reader, while transceive forwards
 * APDUs and turns any failure into a generic error response. enCryptData first runs devExAuth
 * against the device, then has the device sign a fresh random and reads its certificate number,
 * and passes all of these to the native encryptor. deCryptData has the device's private key
 * recover a key from the first 256 hex characters of the reply before native decryption. The
 * handler-based seekCard schedules polling that stopSeekCard ends.
 */
package com.soldavan.cardsdk.impl;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.seuic.ZFmPosInterface.ZFmPosInterface;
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
import com.soldavan.cardsdk.utils.MD5X;
import com.soldavan.cardsdk.utils.StringTools;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZFMPosTech implements ICardCommTech {
    /**
     * Hash selectors passed to MPOS_PrivKeySign; enCryptData uses only the SHA-1 value.
     */
    public static final int MPOS_HASH_TYPE_MD5 = 1;
    public static final int MPOS_HASH_TYPE_SHA1 = 2;

    /**
     * Null when constructed without a device; device calls then throw NullPointerException, which
     * transceive turns into ERROR and which deCryptData replaces with a MyException.
     */
    private ZFmPosInterface mPosCmd = null;
    private Logger logger = Logger.getLogger(ZFMPosTech.class);
    /**
     * Certificate number cached by each successful enCryptData, taken from the first 19 bytes that
     * getCertNo reads.
     */
    private String devCertNo = null;
    /**
     * Executor and task together mark an active asynchronous search; seekCard checks both and
     * stopSeekCard clears both.
     */
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;

    public ZFMPosTech(BluetoothDevice device) {
        if (device != null) {
            mPosCmd = ZFmPosInterface.getInstance(device.getAddress());
        }
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_BLUETOOTH;
    }

    @Override
    public byte[] transceive(byte []apdu_cmd) {
        byte []arrReturnData = new byte[256];
        byte []arrReturnDataLength = new byte[2];
        int iReturnValue;
        int iReturnDataLength;
        byte []arrRealReturnData = null;
        try {
            //发送APDU接口调用
            iReturnValue = mPosCmd.ZFmPosReadOrWriteCard(apdu_cmd, arrReturnData, arrReturnDataLength);
            if(iReturnValue==0){
                // The length is two big-endian bytes, e.g. {0x00, 0x90} gives 144; a value above
                // 256 overruns the buffer, so arraycopy throws and the catch returns ERROR.
                iReturnDataLength = (arrReturnDataLength[0]&0xff)<<8 | (arrReturnDataLength[1]&0xff);
                arrRealReturnData = new byte[iReturnDataLength];
                System.arraycopy(arrReturnData, 0,  arrRealReturnData, 0, iReturnDataLength);
                return arrRealReturnData;
            }else{
                return Iso7816.Response.ERROR;
            }
        } catch (Exception exp) {
            return Iso7816.Response.ERROR;
        }
    }

    @Override
    public int open() {
        // open and connect both open the reader and return its status unchanged; close and
        // disconnect both close it.
        return mPosCmd.ZFmPosOpenCardReader();
    }

    @Override
    public void close() {
        mPosCmd.ZFmPosCloseCardReader();
    }

    @Override
    public int connect() throws MyException {
        int ret = mPosCmd.ZFmPosOpenCardReader();
        logger.i("connect status:%d", ret);
        return ret;
    }

    @Override
    public void disconnect() {
        mPosCmd.ZFmPosCloseCardReader();
    }

    @Override
    public boolean isConnected() {
        // Only reader status 0 counts as connected.
        return mPosCmd.ZFmPosGetCardReaderStatus()== 0;
    }

    @Override
    public void setTimeOut(int millsecons) {

    }

    @Override
    public String putCardTips() {
        return "请将卡片贴于MPOS背部射频区域";
    }

    @Override
    public int seekCard(int timeOutSecond, final XLResponseHandlerInterface responseHandler) {
        String strDesc = "";
        int result = -1;
        logger.i("ZFMPos seekCard start...");
        //init args
        {
            // Guards run in order: a null handler or a tech tag other than Bluetooth gives -1, a
            // live executor gives -2 and a leftover task gives -3.
            if (null == responseHandler) {
                strDesc = "the arg handler is null, please check";
            } else if (CardManager.getTagID() != SysConstant.TECH_TAG_BLUETOOTH) {
                strDesc = "please init tech tag first, please check";
            } else if (null != execSeekCard && !execSeekCard.isTerminated()) {
                strDesc = "the Scheduled seekCard Task is running??";
                result = -2;
            } else {
                execSeekCard = Executors.newScheduledThreadPool(1);
                if (null == mAutoReadTask) {
                    mAutoReadTask = new AutoReadTimerTask(responseHandler);
                    try {
                        // Polling starts after 500 ms, with 800 ms between the end of one run and
                        // the start of the next.
                        execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500, 800, TimeUnit.MILLISECONDS);
                        result = 0;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        strDesc = "IllegalException";
                        result = -4;
                    } finally {
                        result = 0;
                    }
                } else {
                    strDesc = "the mAutoReadTask is not null ,is running??";
                    result = -3;
                }
            }
        }

        // Failures are returned and also sent through the handler as a serialized Response, when a
        // handler exists.
        if (result != 0) {
            logger.e(strDesc);
            Response resp = new Response();
            resp.setResult(result);
            resp.setDesc(strDesc);
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(resp.toString());
            }
        }
        logger.i("ZFMPos seekCard end...");
        return result;
    }

    @Override
    public int stopSeekCard() {
        // Clearing the task lets a later seekCard start again; shutdown stops further scheduled
        // runs.
        mAutoReadTask = null;
        if (null!=execSeekCard && !execSeekCard.isTerminated()) {
            execSeekCard.shutdown();
            execSeekCard = null;
        }

        return 0;
    }

    @Override
    public int seekCard() {
        // Maps the open status to the card codes the Bluetooth reader class also returns: 0
        // becomes 1 (card found), 1 becomes 0 (no card), and any other status passes through
        // unchanged.
        int ret = mPosCmd.ZFmPosOpenCardReader();
        logger.i("ZF seekCard ret:%d", ret);
        if(ret == 0) {
            ret = 1;
        }else if(ret==1) {
            ret = 0;
        }
        return ret;
    }

    @Override
    public String enCryptData(byte encryptMode, String data) throws MyException {
        long start10 = System.currentTimeMillis();
        // The dash-free UUID only seeds the native generator for the 4-unit random that the device
        // signs and that the encryptor receives.
        String seekid = UUID.randomUUID().toString().replaceAll("-", "");
        long end10 = System.currentTimeMillis();
        logger.i("取种子时长 : %d ms", (end10-start10));

        /// 获取随机数
        String strRandom = Jni.getRandom(4, seekid);
        logger.i("random : %s", strRandom);

        String encryptedData = "";
        /// 设备认证
        int ret = devExAuth();

        // Device authentication has to succeed before signing; a nonzero status aborts with a
        // MyException carrying it.
        if (ret != 0) {
            throw new MyException("设备外部认证失败:"+ret);
        }

        byte []arrReturnData = new byte[512];
        byte []arrReturnDataLength = new byte[2];
        /// 调用私钥签名接口对随机数进行签名
        long start12 = System.currentTimeMillis();
        // The random string's bytes are signed with the SHA-1 selector into a 512-byte buffer; the
        // signature is then turned into hex using the reported two-byte big-endian length.
        int iReturnValue = mPosCmd.MPOS_PrivKeySign(MPOS_HASH_TYPE_SHA1, strRandom.getBytes(), strRandom.length(), arrReturnData, arrReturnDataLength);
        /// 解析签名接口返回结果，获取签名数据
        if(iReturnValue==0){
            //成功调用
            int iGetDataLength = (arrReturnDataLength[0]&0xff)<<8 | (arrReturnDataLength[1]&0xff);
            String strPriSignedData = Util.ByteArrayToHexString(arrReturnData, iGetDataLength);
            logger.i("signed_data:%s(%d)", strPriSignedData, iGetDataLength);



            //终端证书编号
            byte [] outCertNo = new byte[32];
            // The certificate number is read again on every call; its first 19 bytes, decoded with
            // the default charset, become devCertNo.
            ret = getCertNo(outCertNo);
            // Native encryption receives the plaintext and its length, the certificate number, the
            // hex signature and the random that was signed; a failed certificate read throws
            // instead.
            if(ret==0) {
                //获取终端证书编号成功
                devCertNo = new String(outCertNo, 0, 19);
                logger.i("获取设备证书序列号:%s(%d)", devCertNo, devCertNo.length());

                /// 调用native加密
                encryptedData = Jni.EncryptNetReqEx(data, data.length(), devCertNo, strPriSignedData, strRandom);
            }else{
                logger.e("获取设备序列号失败:%d", ret);
                throw new MyException("获取证书编号失败:"+ret);
            }

            // The logged signing time covers the signature, the certificate read and the native
            // encryption.
            long end12 = System.currentTimeMillis();
            logger.i("私钥签名时长:%d ms", (end12-start12));
        }else{
            logger.e("Call MPOS_PrivKeySign fail:%d", iReturnValue);
            throw new MyException("签名失败:"+iReturnValue);
        }
        return encryptedData;
    }

    @Override
    public String deCryptData(byte decryptMode, String data) throws MyException {
        // Checked here so a missing device gives a descriptive MyException instead of a
        // NullPointerException.
        if(mPosCmd==null) {
            logger.e("请先连接蓝牙并初始化");
            throw new MyException("请先连接蓝牙并初始化");
        }
        // The first 256 hex characters (128 bytes) hold the key cipher; data shorter than that
        // makes substring throw StringIndexOutOfBoundsException.
        String strKEYCIPHER = data.substring(0, 256);

        byte []encryptedData = Util.HexStringToByteArray(strKEYCIPHER);
        byte []decDataTemp = new byte[1024];
        byte []decDataTempLength = new byte[2];
        String strDecryptedData = null;
        // The device's private key decrypts the cipher into a 1024-byte buffer; the text up to the
        // reported length is the key that the native decryptor applies to the whole reply string.
        int iReturnValue = mPosCmd.MPOS_PrivKeyDecData(encryptedData, encryptedData.length, decDataTemp, decDataTempLength);
        if(iReturnValue==0) {
            //成功调用
            int iGetDataLength = (decDataTempLength[0]&0xff)<<8 | (decDataTempLength[1]&0xff);
            strDecryptedData = new String(decDataTemp, 0, iGetDataLength);
            logger.i("解密后key长度:%d", strDecryptedData.length());
            //native解密
            String decryptedRes = Jni.DecryptNetRespEx(strDecryptedData, data, data.length());
            return decryptedRes;
        }else{
            String strErrMsg = "私钥解密失败:%"+iReturnValue;
            logger.i("%s",  strErrMsg);
            throw new MyException(strErrMsg);
        }
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请重新贴卡";
    }

    /**
     * Accepts and discards the key; authentication in this class goes through devExAuth instead.
     */
    @Override
    public int setDevVerKey(String key) {
        return 0;
    }

    @Override
    public String getDevId() {
        byte []arrSerialNo = new byte[128];
        byte []arrSerialNoLength = new byte[2];
        int iGetDataLength;
        int iReturnValue = mPosCmd.ZFMPOS_ReadSerialNumber(arrSerialNo, arrSerialNoLength);
        if(iReturnValue==0) {
            //成功调用
            iGetDataLength = (arrSerialNoLength[0]&0xff)<<8 | (arrSerialNoLength[1]&0xff);
            // Only the first 12 bytes are decoded as the ID; the reported length is logged but
            // does not trim the string, and a nonzero status gives an empty string.
            String strDevId = new String(arrSerialNo, 0, 12);
            logger.i("设备序列号:%s：%d", strDevId, iGetDataLength);
            return strDevId;
        }else{
            //失败调用
            String strErrMsg = String.format("ZFMPOS_ReadSerialNumber failed:%d",  iReturnValue);
            logger.e(strErrMsg);
            return "";
        }
    }

    /**
     * Authenticates this side to the device. The auth data is the random, converted with
     * StringTools.bcd2Str, followed by the 32-character lowercase MD5 hex of device ID plus
     * random; all of it is parsed as hex into bytes for MPOS_ExtAuthDev. Throws MyException when
     * the device ID or the random is empty, and otherwise returns the device status, where 0 is
     * what enCryptData requires.
     */
    public int devExAuth() throws MyException {
        long start1 = System.currentTimeMillis();
        String strDevId = getDevId();
        if(TextUtils.isEmpty(strDevId)) {
            throw new MyException("获取设备号失败");
        }else{
            long end1 = System.currentTimeMillis();
            long runtime = end1 - start1;
            logger.i("获取设备序列号时长:%d ms", runtime);
            //生成8位随机数
            String strRandom = Jni.getRandom(8,  Util.getMillsTimestamp());
            if(strRandom==null||strRandom.length()==0) {
                throw new MyException("生成8位随机数失败");
            }else {
                logger.i("random : %s", strRandom);

                String hexRandom = StringTools.bcd2Str(strRandom.getBytes());

                String strData = strDevId+strRandom;
                logger.i("计算MD5的数据 : %s", strData);

                //计算MD5
                String exMD5 = MD5X.getMD5(strData).toLowerCase();
                logger.i("md5 : %s(%d)", exMD5, exMD5.length());

                String strAuthData = hexRandom+exMD5;

                logger.i("strAuthData : %s(%d)", strAuthData, strAuthData.length());
                byte [] exInData = Util.HexStringToByteArray(strAuthData);

                long start2 = System.currentTimeMillis();
                int iReturnValue = mPosCmd.MPOS_ExtAuthDev(exInData, exInData.length);
                long end2 = System.currentTimeMillis();
                logger.i("设备外部认证时长:%d ms", (end2-start2));
                return iReturnValue;

            }
        }
    }

    /**
     * Reads a device file selected by 0x20 and 0x13 into a 32-byte buffer and copies the reported
     * number of bytes into outCertNo, which must be at least that long; on a nonzero status
     * outCertNo is left untouched and only the status is returned.
     */
    private int getCertNo(byte []outCertNo) {
        byte []arrReturnData = new byte[32];
        byte []arrReturnDataLength = new byte[2];
        int iReturnValue = mPosCmd.MPOS_ReadFile(0x20, 0x13, arrReturnData, arrReturnDataLength);
        if(iReturnValue==0) {
            int iGetDataLength = (arrReturnDataLength[0]&0xff)<<8 | (arrReturnDataLength[1]&0xff);
            System.arraycopy(arrReturnData, 0, outCertNo, 0, iGetDataLength);
        }

        return iReturnValue;
    }
}
