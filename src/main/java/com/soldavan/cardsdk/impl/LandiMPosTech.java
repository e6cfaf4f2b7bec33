/*
 * Adapts a Landi MPOS reader, reached through the LandiTrans singleton, to the ICardCommTech card
 * interface, and adds request encryption and response decryption through the device's private key.
 * Every device call is asynchronous, so each private wrapper follows the same steps. It resets the
 * shared LockRes to the LDNULL sentinel, issues the request, and waits on LockRes until a callback
 * stores a result, code and payload and notifies. Because one LockRes and one pair of timing
 * fields serve every operation, device requests are meant to run one at a time. Card seeking
 * either powers the card up once in the caller's thread or schedules a repeating AutoReadTimerTask
 * on a private executor that stopSeekCard tears down.
 */
package com.soldavan.cardsdk.impl;

import android.util.Log;

import com.landicorp.android.basetran.my56.LandiTrans;
import com.landicorp.android.basetran.my56.LandiTransData;
import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.StringTools;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LandiMPosTech implements ICardCommTech {

    /**
     * Timestamps taken just before a request and inside its callback; they feed only the
     * elapsed-millisecond log lines of the APDU, sign, certificate and decrypt wrappers.
     */
    private long icUpStart = 0;
    private long icUpEnd = 0;

    /**
     * Single monitor and result holder shared by every blocking wrapper: callbacks write it and
     * notify, the calling thread waits on it and reads it.
     */
    private LockResult LockRes = null;
    private Logger logger = Logger.getLogger(LandiMPosTech.class);

    /**
     * Single-thread scheduler for auto-read; null or terminated means no scheduled seek exists,
     * which is the only state in which seekCard(int, handler) starts a new one.
     */
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;

    /**
     * The field starts as null, so the constructor always creates the holder here.
     */
    public LandiMPosTech() {
        if (LockRes == null)
            LockRes = new LockResult();
    }

    @Override
    public int getTechTagID() {
        // seekCard(int, handler) checks CardManager.getTagID() against this same constant before
        // it schedules anything.
        return SysConstant.TECH_TAG_BLUETOOTH;
    }

    @Override
    public int open() {
        // No device work happens here; the card is powered up only by seekCard, connect or
        // isConnected.
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public int setDevVerKey(String key) {
        return 0;
    }

    /**
     * Runs one blocking power-up and passes its result through: 1 or 0 from ldIcSeekCard, or -1
     * when it threw.
     */
    @Override
    public int seekCard() {
        int ret = -1;
        try {
            ret = ldIcSeekCard();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int seekCard(int timeOutSecond, XLResponseHandlerInterface responseHandler) {

        String strDesc = "";

        int result = -1;
        logger.i("LDMPos seekCard start...");

        if (responseHandler == null) {
            strDesc = "the arg handler is null, please check";
        } else if (CardManager.getTagID() != SysConstant.TECH_TAG_BLUETOOTH) {
            strDesc = "please init tech tag first, please check";
        } else if (execSeekCard == null || execSeekCard.isTerminated()) {
            execSeekCard = Executors.newScheduledThreadPool(1);
            if (mAutoReadTask == null) {
                mAutoReadTask = new AutoReadTimerTask(responseHandler);
                try {
                    execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500, 800, TimeUnit.MILLISECONDS);
                    result = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -4;
                    strDesc = "IllegalException";
                } finally {
                    result = 0;
                }
            } else {
                result = -3;
                strDesc = "the mAutoReadTask is not null ,is running??";
            }
        } else {
            result = -2;
            strDesc = "the Scheduled seekCard Task is running??";
        }
        // A nonzero result means nothing was scheduled, so the failure is logged and also reported
        // through the handler as a serialized Response; the null check covers the first branch,
        // which is reached with a null handler.
        if (result != 0) {
            logger.e(strDesc);
            /// 表示没有启动定时任务，应该主动抛出业务逻辑错误
            if (responseHandler != null) {
                Response resp = new Response();
                resp.setResult(result);
                resp.setDesc(strDesc);
                responseHandler.sendFailureMessage(resp.toString());
            }

        }
        logger.i("LDMPos seekCard end...");
        return result;
    }

    @Override
    public int stopSeekCard() {
        /// 停止了定时读卡片,又没有读到卡,也没能解锁怎么办??
        mAutoReadTask = null;
        if (execSeekCard != null && !execSeekCard.isTerminated()) {
            execSeekCard.shutdown();
            execSeekCard = null;
        }
        return 0;
    }

    @Override
    public int connect() throws MyException {
        try {
            ldIcSeekCard();
            return 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MyException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new MyException(e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        initLockRes();
        LandiTrans.getInstance().icPowerDown(new LandiTrans.LandiTransResult() {

            @Override
            public void onSucc(LandiTransData transData) {
                synchronized (LockRes) {
                    LockRes.setResult(0);
                    LockRes.setCode("OK");
                    LockRes.setCodeDesc("");
                    LockRes.notifyAll();
                    logger.i("icPowerDown onSucc 调用了LockRes.notify()");
                }
            }

            @Override
            public void onProgress(String step, String info, LandiTransData transData) {
            }

            @Override
            public void onFail(String code, String codeDesc, LandiTransData transData) {
                synchronized (LockRes) {
                    LockRes.setResult(-1);
                    LockRes.setCode(code);
                    LockRes.setCodeDesc(codeDesc);
                    LockRes.notifyAll();
                    logger.i("icPowerDown onFail:%s 调用了LockRes.notify()", code);
                }
            }
        });

        logger.i("icPowerDown waiting for LockRes.notify()");
        synchronized (LockRes) {
            try {
                // The code is checked under the same lock the callbacks take. A callback that
                // finishes before this thread starts waiting therefore leaves a non-LDNULL code
                // and is not missed, and the loop also absorbs spurious wakeups.
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("icPowerDown 获得了锁...被通知...");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isConnected() {
        int ret = -1;
        try {
            ret = ldIcSeekCard();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret == 1;
    }

    @Override
    public byte[] transceive(byte[] apdu_cmd) {

        byte[] apduResp = null;
        try {
            apduResp = ldIcSendApdu(apdu_cmd);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apduResp;
    }

    @Override
    public void setTimeOut(int millsecons) {

    }

    @Override
    public String putCardTips() {
        // User prompt shown before a read, asking the user to hold the card against the RF area on
        // the back of the MPOS.
        return "请将卡片贴于MPOS背部射频区域";
    }

    @Override
    public String reputCardTips() {
        return "请重新贴卡";
    }

    @Override
    public String getDevId() {
        // No device ID is supplied by this implementation, so callers receive null.
        return null;
    }

    /**
     * code doubles as the completion flag, and LDNULL means pending. The meaning of result depends
     * on the operation: 1, 0 or -1 for power-up, 0 or -1 elsewhere. codeDesc carries the success
     * payload (APDU hex, signature hex, certificate ID, plaintext hex) or the device's error text.
     */
    private class LockResult {
        private int result = 0;
        private String code = "";
        private String codeDesc = "";

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCodeDesc() {
            return codeDesc;
        }

        public void setCodeDesc(String codeDesc) {
            this.codeDesc = codeDesc;
        }

    }

    /**
     * 给IC卡上电，阻塞等待回调结果。
     * 返回 1 上电成功
     * 返回 0 回调失败码为 A0
     * 其他失败抛出异常。
     *
     * @throws InterruptedException
     * @throws Exception
     */
    private int ldIcSeekCard() throws InterruptedException, Exception {
        // The reset must happen before the request is issued. If it came after, a fast callback's
        // code would be overwritten with LDNULL and the wait below would never end.
        initLockRes();

        LandiTrans.getInstance().icPowerUp(new LandiTrans.LandiTransResult() {
            @Override
            public void onSucc(LandiTransData transData) {
                synchronized (LockRes) {
                    LockRes.setResult(1);
                    LockRes.setCode("OK");
                    LockRes.setCodeDesc("");
                    LockRes.notifyAll();
                    logger.i("onSucc 调用了LockRes.notify()");
                }
            }

            @Override
            public void onProgress(String step, String info, LandiTransData transData) {
            }

            @Override
            public void onFail(String code, String codeDesc, LandiTransData transData) {
                synchronized (LockRes) {
                    // Only failure code A0 maps to 0, which the caller returns instead of
                    // throwing; any other code becomes -1.
                    if (code.equals("A0"))
                        LockRes.setResult(0);
                    else
                        LockRes.setResult(-1);
                    LockRes.setCode(code);
                    LockRes.setCodeDesc(codeDesc);
                    LockRes.notify();
                    logger.i("onFail 调用了LockRes.notify():%s,%s", code, codeDesc);
                }
            }
        });


        logger.i("waiting for LockRes.notify()");
        synchronized (LockRes) {
            int ret = -1;
            try {
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("icPowerUp 获得了锁...被通知...");
                ret = LockRes.getResult();
                // Traced outcomes: onSucc returns 1; onFail with "A0" returns 0; onFail with, for
                // example, code "E1" and text "x" throws Exception("E1:x").
                if (ret != 1 && ret != 0) {
                    throw new Exception(LockRes.getCode() + ":" + LockRes.getCodeDesc());
                }

            } catch (InterruptedException e) {
                throw e;
            }
            return ret;
        }
    }

    private byte[] ldIcSendApdu(byte[] byteApdu) throws InterruptedException, Exception {
        initLockRes();

        // The start time is recorded before the request so that the callback's end time measures
        // the full round trip in milliseconds.
        icUpStart = System.currentTimeMillis();
        LandiTrans.getInstance().icSendApdu(byteApdu, new LandiTrans.LandiTransResult() {

            @Override
            public void onSucc(LandiTransData transData) {
                icUpEnd = System.currentTimeMillis();
                synchronized (LockRes) {
                    LockRes.setResult(0);
                    LockRes.setCode("OK");
                    // The response APDU arrives as a hex string and travels in codeDesc; it is
                    // converted to bytes only after the waiting thread wakes.
                    LockRes.setCodeDesc(transData.getIc_apdu());
                    LockRes.notifyAll();
                    logger.i("onSucc 调用了LockRes.notify()");
                }
                logger.i("LD-APDU耗时:" + (icUpEnd - icUpStart));
            }

            @Override
            public void onProgress(String step, String info, LandiTransData transData) {
            }

            @Override
            public void onFail(String code, String codeDesc, LandiTransData transData) {
                icUpEnd = System.currentTimeMillis();
                synchronized (LockRes) {
                    LockRes.setResult(-1);
                    LockRes.setCode(code);
                    LockRes.setCodeDesc(codeDesc);
                    LockRes.notify();
                    System.out.println("onFail 调用了Lock.notify()");
                }
                Log.i("TIME", "APDU耗时:" + (icUpEnd - icUpStart));
            }

        });

        logger.i("icSendApdu waiting for 被通知...");
        synchronized (LockRes) {
            byte[] res = null;
            try {
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("icSendApdu 获得了锁...被通知...");
                if (LockRes.getResult() != 0) {
                    throw new Exception(LockRes.getCode() + ":" + LockRes.getCodeDesc());
                }
                res = Util.HexStringToByteArray(LockRes.getCodeDesc());

            } catch (InterruptedException e) {
                throw e;
            }
            return res;
        }
    }

    /**
     * Sentinel code meaning "no callback yet"; every callback overwrites it with "OK" or the
     * device's own code.
     */
    private static final String LDNULL = "LD-NULL";

    /**
     * Only code is reset, so result and codeDesc still hold the previous operation's values. This
     * holds because waiters read them only after code changes, and each callback sets all three
     * fields.
     */
    private void initLockRes() {
        if (LockRes == null)
            LockRes = new LockResult();
        LockRes.setCode(LDNULL);
    }

    /**
     * Signs the hex input with RSASSA-PKCS1-v1_5 over SHA-1 and returns the signature as hex. An
     * exception thrown by the SDK call itself becomes a fixed MyException, and a failure callback
     * becomes MyException("code:desc").
     */
    private String priKeySign(String strHexData) throws MyException {
        // strHexData:待签名的十六进制字符串，返回签名值的十六进制字符串
        initLockRes();

        icUpStart = System.currentTimeMillis();
        try {
            LandiTrans.getInstance().priKeySign(LandiTrans.SignMethod.RSASSA_PKCS1_v15, LandiTrans.HashMethod.SHA1, strHexData, new LandiTrans.LandiTransResult() {
                @Override
                public void onSucc(LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(0);
                        LockRes.setCode("OK");
                        LockRes.setCodeDesc(transData.my56_signValue_hex);
                        LockRes.notifyAll();
                        logger.i("priKeySign onSucc 调用了LockRes.notify()");
                    }
                    logger.i("LD-私钥签名耗时:" + (icUpEnd - icUpStart));
                }

                @Override
                public void onProgress(String step, String info, LandiTransData transData) {
                }

                @Override
                public void onFail(String code, String codeDesc, LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(-1);
                        LockRes.setCode(code);
                        LockRes.setCodeDesc(codeDesc);
                        LockRes.notify();
                        logger.i("priKeySign onFail 调用了Lock.notify()");
                    }
                    logger.i("priKeySign耗时:%d ms" + (icUpEnd - icUpStart));
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("联迪私钥签名异常");
        }

        logger.i("priKeySign waiting for 被通知...");
        synchronized (LockRes) {
            String res = null;
            try {
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("priKeySign 获得了锁...被通知...");
                if (LockRes.getResult() != 0) {
                    throw new MyException(LockRes.getCode() + ":" + LockRes.getCodeDesc());
                }
                res = LockRes.getCodeDesc();

            } catch (InterruptedException e) {
                throw new MyException("私钥签名InterruptedException");
            }
            return res;
        }
    }

    /**
     * Returns the first 19 characters of the terminal certificate string reported by the device as
     * the certificate ID. Errors are handled as in priKeySign.
     */
    private String getDevCertID() throws MyException {

        initLockRes();
        icUpStart = System.currentTimeMillis();

        try {
            LandiTrans.getInstance().getDevCertID(new LandiTrans.LandiTransResult() {
                @Override
                public void onSucc(LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(0);
                        LockRes.setCode("OK");
                        // substring(0, 19) keeps characters 0 through 18 of the certificate
                        // string.
                        LockRes.setCodeDesc(transData.my56_terminalCert.substring(0, 19));
                        LockRes.notifyAll();
                        logger.i("priKeySign onSucc 调用了LockRes.notify()");
                    }
                    logger.i("LD-getDevCertID 耗时:" + (icUpEnd - icUpStart));
                }

                @Override
                public void onProgress(String step, String info, LandiTransData transData) {
                }

                @Override
                public void onFail(String code, String codeDesc, LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(-1);
                        LockRes.setCode(code);
                        LockRes.setCodeDesc(codeDesc);
                        LockRes.notify();
                        logger.i("getDevCertID onFail 调用了Lock.notify()");
                    }
                    logger.i("getDevCertID耗时:%d ms" + (icUpEnd - icUpStart));
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("联迪获取设备证书号异常");
        }

        logger.i("getDevCertID waiting for 被通知...");
        synchronized (LockRes) {
            String res = null;
            try {
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("getDevCertID 获得了锁...被通知...");
                if (LockRes.getResult() != 0) {
                    throw new MyException(LockRes.getCode() + ":" + LockRes.getCodeDesc());
                }
                logger.i("证书序列号:%s", LockRes.getCodeDesc());
                res = LockRes.getCodeDesc();

            } catch (InterruptedException e) {
                throw new MyException("联迪获取设备证书号 InterruptedException");
            }
            return res;
        }
    }

    /**
     * Decrypts hex ciphertext with RSAES-PKCS1-v1_5 using the device private key. The plaintext is
     * returned as hex text, which callers still have to convert.
     */
    private String priKeyDecrypt(String cipherData_hex) throws MyException {
        // cipherData_hex为十六进制字符串
        // 私钥解出的数据为HexString，使用时需要进行字符串转换。

        initLockRes();
        icUpStart = System.currentTimeMillis();

        try {
            LandiTrans.getInstance().priKeyDecrypt(LandiTrans.CryptMethod.RSAES_PKCS1_v15, cipherData_hex, new LandiTrans.LandiTransResult() {
                @Override
                public void onSucc(LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(0);
                        LockRes.setCode("OK");
                        LockRes.setCodeDesc(transData.my56_plainData_hex);
                        LockRes.notifyAll();
                        logger.i("priKeyDecrypt onSucc 调用了LockRes.notify()");
                    }
                    logger.i("LD-priKeyDecrypt 耗时:" + (icUpEnd - icUpStart));
                }

                @Override
                public void onProgress(String step, String info, LandiTransData transData) {
                }

                @Override
                public void onFail(String code, String codeDesc, LandiTransData transData) {
                    icUpEnd = System.currentTimeMillis();
                    synchronized (LockRes) {
                        LockRes.setResult(-1);
                        LockRes.setCode(code);
                        LockRes.setCodeDesc(codeDesc);
                        LockRes.notify();
                        logger.i("priKeyDecrypt onFail 调用了Lock.notify()");
                    }
                    logger.i("priKeyDecrypt耗时:%d ms" + (icUpEnd - icUpStart));
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("联迪私钥解密异常");
        }

        logger.i("priKeyDecrypt waiting for 被通知...");
        synchronized (LockRes) {
            String res = null;
            try {
                while (LockRes.getCode().equals(LDNULL)) {
                    LockRes.wait();
                }
                logger.i("priKeyDecrypt 获得了锁...被通知...");
                if (LockRes.getResult() != 0) {
                    throw new MyException(LockRes.getCode() + ":" + LockRes.getCodeDesc());
                }
                res = LockRes.getCodeDesc();

            } catch (InterruptedException e) {
                throw new MyException("联迪私钥解密 InterruptedException");
            }
            return res;
        }
    }

    @Override
    public String enCryptData(byte encryptMode, String data) throws MyException {
        /// 获得联迪设备证书ID
        String devCertID = getDevCertID();

        long start10 = System.currentTimeMillis();
        // A UUID's 36-character text minus its four hyphens leaves 32 hex characters, which seed
        // Jni.getRandom.
        String seekid = UUID.randomUUID().toString().replaceAll("-", "");
        long end10 = System.currentTimeMillis();
        logger.i("取种子时长 : %d ms", (end10 - start10));
        String strRandom = Jni.getRandom(4, seekid);
        // The device signs the random string's bytes as rendered by StringTools.bcd2Str, not the
        // random string itself; the unrendered strRandom is what goes to the JNI encryptor.
        String strAciRandom = StringTools.bcd2Str(strRandom.getBytes());

        String encryptedData = "";

        String signedData = priKeySign(strAciRandom);
        logger.i("私钥签名结果:%s", signedData);

        // data.length() counts UTF-16 characters, not bytes.
        encryptedData = Jni.EncryptNetReqEx(data, data.length(), devCertID, signedData, strRandom);
        logger.i("JNI加密结果:%s", encryptedData);
        return encryptedData;
    }

    @Override
    public String deCryptData(byte decryptMode, String data) throws MyException {

        String strKEYCIPHER = data.substring(0, 256);
        String strDecryptedData = null;
        strDecryptedData = priKeyDecrypt(strKEYCIPHER);

        byte asc_data[] = strDecryptedData.getBytes();
        // The hex text returned by priKeyDecrypt is packed back into raw bytes; those bytes, as a
        // String, go to Jni.DecryptNetRespEx together with the whole unmodified response and its
        // length.
        byte hexDecrypted[] = StringTools.ASCII_To_BCD(asc_data, asc_data.length);

        String decryptedRes = Jni.DecryptNetRespEx(new String(hexDecrypted), data, data.length());
        return decryptedRes;
    }

}
