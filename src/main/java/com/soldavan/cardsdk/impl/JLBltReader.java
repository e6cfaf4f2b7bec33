/*
 * Adapts an OBUManager-backed card reader to the ICardCommTech interface as a single shared
 * instance. APDUs are turned into hex, prefixed with "01" and a length byte, and sent through
 * cardCommand; the length-prefixed hex reply is cut back to bytes. seekCard(), connect and
 * isConnected each call resetCard. When the reader answers "02", resetCard authenticates the
 * device with a MAC built from a random value and the key stored by setDevVerKey, so that key must
 * be set first. The timed seek runs an AutoReadTimerTask on a one-thread scheduler, and
 * stopSeekCard must clear it before another timed seek can start.
 */
package com.soldavan.cardsdk.impl;

import android.text.TextUtils;

import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.JLReaderManager;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.NewDES;

import etc.obu.service.Devinfo;
import etc.obu.service.OBUManager;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JLBltReader implements ICardCommTech {

    private Logger logger = Logger.getLogger(JLBltReader.class);
    /**
     * Starts as the handle from JLReaderManager and can be replaced through setJLinstance; every
     * reader call goes through it.
     */
    private OBUManager obuMan;
    private String devCertNo = null;
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;
    /**
     * Empty means no key, and a reset that asks for authentication then returns ERR_RESET_NO_KEY.
     */
    private String mDevKey = "";

    /**
     * Negative so they never collide with resetCard's own results, 0 for a completed reset and 1
     * for no card.
     */
    private final int ERR_RESET_NO_KEY = -10;
    private final int ERR_RESET_AUTH = -11;
    private final int ERR_RESET_NO_MAC = -12;
    private final int ERR_RESET_EXP = -13;
    private final int ERR_RESET_UNKNOW = -15;

    /**
     * The JVM creates INSTANCE once, when getInstance first touches this holder class.
     */
    private static class SingletonHolder {
        private final static JLBltReader INSTANCE = new JLBltReader();
    }

    public static JLBltReader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only this setter is synchronized; the other methods read obuMan without locking.
     */
    public synchronized void setJLinstance(OBUManager exObuMan) {
        this.obuMan = exObuMan;
    }

    private JLBltReader() {
        logger.setTagName("JL");
        obuMan = JLReaderManager.getManager();
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_JL_BLT;
    }

    @Override
    public byte[] transceive(byte[] apdu_cmd) {

        try {
            if (apdu_cmd == null) {
                return Iso7816.Response.ERROR_REQ_CMD;
            }
            String hex_cmd = Util.ByteArrayToHexString(apdu_cmd);
            //1.检测cmd是否合法
            if (TextUtils.isEmpty(hex_cmd) || hex_cmd.length() % 2 != 0) {
                logger.e("transceive cmd is invalid:%s", hex_cmd);
                return Iso7816.Response.ERROR_REQ_CMD;
            }
            //command=01+APDU命令长度+APDU命令内容
            String apdu_len = String.format("%02X", apdu_cmd.length);
            String jl_cmd = "01" + apdu_len + hex_cmd;
            String result = obuMan.cardCommand(jl_cmd);
            // The status replies "01" and "02" are checked before the length is parsed, so a reply
            // of exactly two such characters is always treated as a status.
            if (result.equals("01")) {
                return Iso7816.Response.ERROR_NO_CARD;
            } else if (result.equals("02")) {
                return Iso7816.Response.ERROR_AUTH;
            }
            logger.i("resp:%s", result);

            String respLen = null;
            int resp_len = 0;
            // The first two hex characters give the data length in bytes; for "029000", resp_len
            // is 2, end_index is 6 and resp is "9000", and characters past end_index are dropped.
            try {
                respLen = result.substring(0, 2);
            } catch (IndexOutOfBoundsException e) {
                return Iso7816.Response.ERROR_EXCEPT_INDEX;
            }
            try {
                resp_len = Integer.parseInt(respLen, 16);
            } catch (NumberFormatException e) {
                return Iso7816.Response.ERROR_EXCEPT_NUMFORMAT;
            }
            String resp = "";
            int end_index = resp_len * 2 + 2;
            logger.i("resp len:%d(%d)", resp_len, end_index);
            try {
                resp = result.substring(2, end_index);
            } catch (IndexOutOfBoundsException e) {
                return Iso7816.Response.ERROR_EXCEPT_INDEX2;
            }
            byte[] resp_bin = Util.HexStringToByteArray(resp);
            return resp_bin;
        } catch (Exception e) {
            e.printStackTrace();
            return Iso7816.Response.ERROR_EXCEPT;
        }
    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {
    }

    @Override
    public int seekCard(int timeOutSecond, XLResponseHandlerInterface responseHandler) {

        int result = -1;
        String strDesc = "";

        logger.i("JLReader seekCard start...");
        do {
            if (responseHandler == null) {
                strDesc = "the arg handler is null, please check";
                result = -1;
                break;
            }
            // The tag id must match getTechTagID, so seeking only runs after this reader is selected as
            // the tech tag.
            if (CardManager.getTagID() != SysConstant.TECH_TAG_JL_BLT) {
                strDesc = "please init tech tag first, please check";
                result = -1;
                break;
            }
            // A scheduler from an earlier seek that was not shut down blocks a new one with -2.
            if (execSeekCard != null && !execSeekCard.isTerminated()) {
                result = -2;
                strDesc = "the Scheduled seekCard Task is running??";
                break;
            }
            //create one thread
            execSeekCard = Executors.newScheduledThreadPool(1);
            // A task left set by an earlier seek gives -3, so stopSeekCard must run between two
            // timed seeks.
            if (mAutoReadTask == null) {
                mAutoReadTask = new AutoReadTimerTask(responseHandler);
            } else {
                strDesc = "the mAutoReadTask is not null ,is running??";
                result = -3;
                break;
            }
            try {
                // The first run comes 500 ms after scheduling, and each later run 900 ms after the
                // previous one finishes.
                execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500, 900, TimeUnit.MILLISECONDS);
                result = 0;
            } catch (Exception exception) {
                exception.printStackTrace();
                strDesc = exception.getMessage();
                result = -4;
            }
            break;
        } while (true);

        // A failure is both returned and sent to the handler as a Response string; with a null
        // handler only the return code reports it.
        if (result != 0) {
            logger.e(strDesc);
            Response resp = new Response();
            resp.setResult(result);
            resp.setDesc(strDesc);
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(resp.toString());
            }
        }
        logger.i("JLReader seekCard end...");
        return result;
    }

    @Override
    public int stopSeekCard() {
        // Clearing the task lets the next seekCard create a new one; shutdown stops further runs
        // without interrupting one already in progress.
        mAutoReadTask = null;
        if (execSeekCard != null && !execSeekCard.isTerminated()) {
            execSeekCard.shutdown();
            execSeekCard = null;
        }
        return 0;
    }

    private int resetCard() {
        // 聚利复位返回的结果：01为未插卡，02为读卡器需认证，00为成功
        int result = 0;
        try {
            // Allows at most two reset attempts. The loop only repeats after an authentication
            // that succeeded or threw; every other outcome breaks out. Two attempts that end
            // without a confirming reset give ERR_RESET_AUTH.
            int i = 2;
            do {
                String msg = obuMan.cardReset();
                if (msg.equals("02")) {
                    logger.i("设备需要认证...");
                    if (TextUtils.isEmpty(mDevKey)) {
                        result = ERR_RESET_NO_KEY;
                        break;
                    }

                    // A fresh UUID with its hyphens removed is passed to Jni.getRandom, and the
                    // MAC over the result with mDevKey is sent to intAuthDev together with that
                    // random value.
                    String seekid = UUID.randomUUID().toString().replaceAll("-", "");
                    String random = Jni.getRandom(4, seekid);
                    String macStr = NewDES.PBOC_3DES_MAC(random, mDevKey);
                    if (TextUtils.isEmpty(macStr)) {
                        result = ERR_RESET_NO_MAC;
                        break;
                    } else {
                        logger.i("JL Dev Mac:%s", macStr);
                        Util.HexStringToByteArray(macStr.substring(0, 8));
                        try {
                            String authResult = obuMan.intAuthDev(random, macStr);
                            if ("00".equals(authResult)) {
                                result = 0;
                                logger.i("聚利设备认证成功...");
                            } else {
                                logger.e("聚利设备认证失败...");
                                result = ERR_RESET_AUTH;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.equals("01")) {
                    // 1 means no card; seekCard() maps it to 0.
                    result = 1;
                    break;
                } else if (msg.equals("00")) {
                    // A completed reset keeps result at 0, including after an authentication on
                    // the first pass.
                    break;

                } else {
                    logger.e("复位失败:%s", msg);
                    try {
                        // A numeric reply such as "03" becomes the error code 3; a non-numeric one
                        // becomes ERR_RESET_UNKNOW.
                        result = Integer.parseInt(msg);
                    } catch (NumberFormatException exception) {
                        result = ERR_RESET_UNKNOW;
                    }
                    break;
                }
                i--;
            } while (i > 0);
            // i reaches 0 only after two passes that did not break.
            if (i == 0) {
                result = ERR_RESET_AUTH;
            }
        } catch (Exception e) {
            // Exceptions from cardReset, including the NullPointerException from a null reply,
            // become ERR_RESET_EXP.
            result = ERR_RESET_EXP;
        }
        return result;
    }

    /**
     * 复位卡片，返回值定义：
     * 1 为复位成功
     * 0 为未插卡
     * 其余为错误码
     */
    @Override
    public int seekCard() {
        // Maps resetCard's result: 0 becomes 1, 1 becomes 0, and every other code, ERR_RESET_AUTH
        // included, is passed through unchanged.
        int result = 0;
        int rst = resetCard();
        if (rst == 0) {
            result = 1;
        } else if (rst == 1) {
            result = 0;
        } else if (rst == ERR_RESET_AUTH) {
            result = ERR_RESET_AUTH;
        } else {
            result = rst;
        }
        return result;
    }

    @Override
    public int connect() throws MyException {
        // The reset result is discarded.
        resetCard();
        //无论设备复位是否成功，均返回成功
        return 0;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        //通过重新执行复位pboc函数来判断设备是否在线，
        //复位成功则设备在线，否则设备不在线
        int ret = resetCard();
        return ret == 0;
    }

    @Override
    public void setTimeOut(int millsecons) {
    }

    @Override
    public String putCardTips() {
        return "请放卡";
    }

    @Override
    public String reputCardTips() {
        return "请将鲁通卡放置读卡器射频区域";
    }

    @Override
    public String getDevId() {

        String devId = "";
        try {
            Devinfo devinfo = new Devinfo();
            // The Devinfo returned by the reader is used, not the one passed in, and its contract
            // id serves as the device id; any exception yields "".
            devinfo = obuMan.getDevInfo(devinfo);
            devId = devinfo.getContractid();
            logger.i("获取聚利设备号：", devId);
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("获取聚利设备号异常", e.getMessage());
            devId = "";
        }

        return devId;
    }

    @Override
    public int setDevVerKey(String key) {
        // A null or empty key is rejected with -1, and the previously set key stays in use.
        if (!TextUtils.isEmpty(key)) {
            mDevKey = key;
            return 0;
        }
        return -1;
    }

    @Override
    public String enCryptData(byte encryptMode, String data) throws MyException {
        // encryptMode is not used; the string's character count is passed as the length, and null
        // data throws a NullPointerException rather than MyException.
        return Jni.EncryptNetReq(data, data.length());
    }

    @Override
    public String deCryptData(byte decryptMode, String data) throws MyException {
        // decryptMode is likewise not used, and the length passed is the character count of data.
        return Jni.DecryptNetResp(data, data.length());
    }
}
