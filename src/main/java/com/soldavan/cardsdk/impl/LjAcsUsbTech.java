/*
 * Drives a card in slot 0 of an ACS USB reader through the ICardCommTech interface. The Reader is
 * supplied already built, and open() does nothing to it; most methods refuse to work while
 * isOpened() is false. connect() warm-resets the card and selects T=0, and transceive() then trims
 * APDUs to the T=0 form and follows a 61xx status with one GET RESPONSE. seekCard with a handler
 * checks the slot state once and then registers a state-change listener that runs the offline card
 * read whenever a card arrives, until stopSeekCard() clears it. Both paths report the JSON read
 * result to the handler as success or failure.
 */
package com.soldavan.cardsdk.impl;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACS USB 读卡器
 */

public class LjAcsUsbTech implements ICardCommTech {
    /**
     * Every reader call goes to slot 0; no other slot is ever addressed.
     */
    private final int SLOT_NUM = 0;
    private Logger logger = Logger.getLogger(LjAcsUsbTech.class);
    private Reader mReader;
    /**
     * Log labels indexed by the Reader.CARD_* state value, so a state has to lie within
     * CARD_UNKNOWN..CARD_SPECIFIC before it is used as an index.
     */
    private static final String[] stateStrings = { "Unknown", "Absent", "Present",
            "Swallowed", "Powered", "Negotiable", "Specific" };

    public LjAcsUsbTech(Reader reader) {
        this.mReader = reader;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_USB_LJ_ACS;
    }


    @Override
    public byte[] transceive(byte[] apdu_cmd) {
        byte[] aucApduRapdu = null;
        byte[] T0_HEX_CMD = null;
        int rsplen = 0;
        try {
            try {
                // Fixed 300-byte receive buffer; transmit writes the response into it and returns
                // the number of bytes written, and that count is copied out below.
                aucApduRapdu = new byte[300];
                // Example: 00 A4 04 00 07, then 7 AID bytes, then Le 00 makes 13 bytes, and
                // T0CmdLen = 5 + 7 = 12. If Lc claims more bytes than the array holds, arraycopy
                // throws and the outer catch returns ERROR_EXCEPT2.
                if (apdu_cmd.length > 5) {
                    // T=0 下只发送 |CLA|INS|P1|P2|Lc|Data|，去掉 Le
                    int T0CmdLen = 5 + (apdu_cmd[4] & 0xFF) ;
                    T0_HEX_CMD = new byte[T0CmdLen];
                    System.arraycopy(apdu_cmd, 0, T0_HEX_CMD, 0, T0CmdLen);
                    rsplen = mReader.transmit(SLOT_NUM, T0_HEX_CMD, T0CmdLen, aucApduRapdu, aucApduRapdu.length);

                } else {
                    // A command of 5 bytes or fewer (header only, or header with Le) is sent
                    // unchanged.
                    rsplen = mReader.transmit(SLOT_NUM, apdu_cmd, apdu_cmd.length, aucApduRapdu, aucApduRapdu.length);
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                // Reader failures come back as sentinel arrays, not exceptions. Each stage has its
                // own: ERROR_EXCEPT here, ERROR_EXCEPT1 for GET RESPONSE, ERROR_EXCEPT2 for
                // anything else.
                return Iso7816.Response.ERROR_EXCEPT;
            }
            byte apdu_resp[] = new byte[rsplen];
            System.arraycopy(aucApduRapdu, 0, apdu_resp, 0, rsplen);
            logger.i("apdu 1(%d):%s", rsplen, Util.ByteArrayToHexString(apdu_resp));
            Iso7816.Response resp = new Iso7816.Response(apdu_resp);
            // A 9000 response, or any status word not starting with 61, is returned as received;
            // only the 61xx case goes on to GET RESPONSE.
            if (resp.isOkey() || !resp.getSw12S().startsWith("61")) {
                return apdu_resp;
            }
            // SW1=61：用 GET RESPONSE 取回剩余数据
            ByteBuffer buff = ByteBuffer.allocate(5);
            // GET RESPONSE is 00 C0 00 00 with Le taken from SW2. For example, status 61 1A gives
            // 00 C0 00 00 1A, which asks for the 26 bytes the card is holding.
            buff.put((byte) 0).put((byte) 0xc0).put((byte) 0).put((byte) 0).put((byte) resp.getSw2());
            aucApduRapdu = new byte[300];
            try {
                rsplen = mReader.transmit(SLOT_NUM, buff.array(), buff.array().length, aucApduRapdu, aucApduRapdu.length);
                apdu_resp = new byte[rsplen];
                System.arraycopy(aucApduRapdu, 0, apdu_resp, 0, rsplen);
                // Only one GET RESPONSE is issued; its data and status word are returned as they
                // come, even if they start with 61 again.
                return apdu_resp;
            } catch (ReaderException e) {
                e.printStackTrace();
                return Iso7816.Response.ERROR_EXCEPT1;
            }
        } catch (Exception e) {
            // Any other exception, such as one from a null or short command, also becomes a
            // sentinel array.
            return Iso7816.Response.ERROR_EXCEPT2;
        }

    }

    @Override
    public int open() {
        // Does not open the Reader; the other methods only check isOpened().
        return 0;
    }

    @Override
    public void close() {

    }

    /**
     * Returns -1 if the reader is not open, otherwise 0 at once, without waiting for a card. A
     * card already in the slot is handled immediately, and the listener registered below handles
     * later state changes.
     */
    @Override
    public int seekCard(int timeOutSecond, final XLResponseHandlerInterface responseHandler) {
        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return -1;
        }
        int state = mReader.getState(SLOT_NUM);
        // States outside the known range are treated as unknown, that is, no card.
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC){
            state = Reader.CARD_UNKNOWN;
        }
        switch (state){
            case Reader.CARD_ABSENT:
            case Reader.CARD_UNKNOWN:
                responseHandler.sendPrgressMessage(SDKResultCode.PRG_SEEKING_CARD, "请插卡");
                break;
            // A present but unpowered card is warm-reset first. On success, control falls through
            // into the read case below; on failure, the user is asked to reinsert and nothing is
            // read.
            case Reader.CARD_PRESENT:
                try {
                    mReader.power(SLOT_NUM, Reader.CARD_WARM_RESET);
                } catch (ReaderException e) {
                    responseHandler.sendPrgressMessage(SDKResultCode.PRG_SEEKING_CARD,"卡片放置有误，请重新插卡");
                    break;
                }
            case Reader.CARD_NEGOTIABLE:
            case Reader.CARD_SPECIFIC:
                logger.i("开始读卡...");
                responseHandler.sendStartMessage();
                // offlineReadCard() returns a JSON string whose "result" field picks the callback:
                // 0 goes to sendSuccessMessage, anything else to sendFailureMessage. optInt gives
                // 0 when the field is absent, so JSON without "result" counts as success.
                String result = CardSDK.instance().offlineReadCard();
                // Null or empty output, and unparsable JSON, each produce a fixed failure JSON
                // with result -1.
                if(result == null || result.equals("")){
                    logger.i("调用新的回调函数处理...");
                    responseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
                }else{
                    JSONObject resObj = null;
                    try {
                        resObj = new JSONObject(result);
                        int ret = resObj.optInt("result");
                        if(ret != 0 ) {
                            logger.i("调用新的回调函数处理...");
                            responseHandler.sendFailureMessage(result);
                        }else {
                            logger.i("调用新的回调函数处理...");
                            responseHandler.sendSuccessMessage(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.e("解析返回结果JSON异常:%s",result);
                        responseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
                    }
                }
                break;
        }
        final Reader finalReader = mReader;
        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
            @Override
            public void onStateChange(int slotNum, int prevState, int currState) {
                if (prevState < Reader.CARD_UNKNOWN || prevState > Reader.CARD_SPECIFIC) {
                    prevState = Reader.CARD_UNKNOWN;
                }

                // Create output string
                if (currState < Reader.CARD_UNKNOWN || currState > Reader.CARD_SPECIFIC) {
                    currState = Reader.CARD_UNKNOWN;
                }
                String outputString = "Slot " + slotNum + ": " + stateStrings[prevState] + " -> "
                        + stateStrings[currState];
                // Same handling as the immediate check above, except that a swallowed card also
                // triggers a read. Other states, such as powered, only log the transition.
                switch (currState){
                    case Reader.CARD_ABSENT:
                    case Reader.CARD_UNKNOWN:
                        logger.i("未寻到卡...");
                        responseHandler.sendPrgressMessage(SDKResultCode.PRG_SEEKING_CARD, "请插卡");
                        logger.i("reader state:%s", outputString);
                        return;
                    // Warm reset, then fall through to the read, as in the immediate check.
                    case Reader.CARD_PRESENT:
                        try {
                            finalReader.power(SLOT_NUM, Reader.CARD_WARM_RESET);
                        } catch (ReaderException e) {
                            responseHandler.sendPrgressMessage(SDKResultCode.PRG_SEEKING_CARD,"卡片放置有误，请重新插卡");
                            logger.i("reader state:%s", outputString);
                            return;
                        }
                    case Reader.CARD_SPECIFIC:
                    case Reader.CARD_NEGOTIABLE:
                    case Reader.CARD_SWALLOWED:
                        logger.i("开始读卡...");
                        responseHandler.sendStartMessage();
                        String result = CardSDK.instance().offlineReadCard();
                        if(result == null || result.equals("")){
                            logger.i("调用新的回调函数处理...");
                            responseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
                        }else{
                            JSONObject resObj = null;
                            try {
                                resObj = new JSONObject(result);
                                int ret = resObj.optInt("result");
                                if(ret != 0 ) {
                                    logger.i("调用新的回调函数处理...");
                                    responseHandler.sendFailureMessage(result);
                                }else {
                                    logger.i("调用新的回调函数处理...");
                                    responseHandler.sendSuccessMessage(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                logger.e("解析返回结果JSON异常:%s",result);
                                responseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
                            }
                        }
                        break;
                }
                logger.i("reader state:%s", outputString);
            }
        });
        return 0;
    }

    @Override
    public int stopSeekCard() {
        // Clearing the listener stops further automatic reads on card insertion.
        mReader.setOnStateChangeListener(null);
        return 0;
    }

    /**
     * Polls the slot once, without powering or reading. Returns -2 if the reader is not open, 1
     * when the state is present, specific, powered or swallowed, and 0 otherwise.
     */
    @Override
    public int seekCard() {


        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return -2;
        }
        int state = mReader.getState(SLOT_NUM);
        logger.i("State:%s", stateStrings[state]);
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC){
            return 0;
        }
        switch (state){
            case Reader.CARD_UNKNOWN:
            case Reader.CARD_ABSENT:
                return 0;
            case Reader.CARD_PRESENT:
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_POWERED:
            case Reader.CARD_SWALLOWED:
                return 1;
        }
        return 0;
    }

    @Override
    public int connect() throws MyException {
        try {
            if (!mReader.isOpened()) {
                logger.e("should open reader first");
                throw new MyException("请先链接读卡器");
            }
            // The warm reset has to come before setProtocol, which negotiates with the powered
            // card. T=0 is requested to match the command trimming in transceive().
            mReader.power(SLOT_NUM, Reader.CARD_WARM_RESET);
            // Set protocol
            try {
                int preferredProtocols = Reader.PROTOCOL_T0;
                int activeProtocol = mReader.setProtocol(SLOT_NUM, preferredProtocols);
                logger.i("龙杰设置APDU协议:%d", activeProtocol);
            }catch (Exception e){
                // Any failure while setting the protocol, not only a ReaderException, is rethrown
                // as MyException with the same message.
                throw new MyException(e.getMessage());
            }
        } catch (ReaderException e) {
            e.printStackTrace();
            logger.e("连接卡片异常:%s",e.getMessage());
            throw new MyException(e.getMessage());
        }
        return 0;
    }

    @Override
    public void disconnect() {
        try {
            // Powering the card down ends the session; a failure is only logged and is not
            // reported to the caller.
            mReader.power(SLOT_NUM, Reader.CARD_POWER_DOWN);
        } catch (ReaderException e) {
            e.printStackTrace();
            logger.e("卡片下电异常:%s",e.getMessage());
        }
    }

    /**
     * Returns false for a closed reader, an absent card or an unknown state. A present card is
     * warm-reset first and counts as connected only if that succeeds. States without a case of
     * their own, such as powered or swallowed, reach default, are logged, and still return true.
     */
    @Override
    public boolean isConnected() {
        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return false;
        }
        int state = mReader.getState(SLOT_NUM);
        logger.i("State:%s", stateStrings[state]);
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC) {
            return false;
        }
        switch (state){
            case Reader.CARD_ABSENT:
            case Reader.CARD_UNKNOWN:
                 return false;
            case Reader.CARD_PRESENT:
                try {
                mReader.power(SLOT_NUM, Reader.CARD_WARM_RESET);
            } catch (ReaderException e) {
                e.printStackTrace();
                return false;
            }
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_NEGOTIABLE:
                return true;
            default:logger.e("default state:%d", state);
        }

        return true;
    }

    @Override
    public void setTimeOut(int millsecons) {

    }

    @Override
    public String putCardTips() {
        return "请正确插入鲁通卡";
    }

    @Override
    public String enCryptData(byte encryptMode, String data) {
        // Delegates to native request encryption, passing the string and its length in chars.
        return Jni.EncryptNetReq(data, data.length());
    }

    @Override
    public String deCryptData(byte decryptMode, String data) throws MyException {
        return Jni.DecryptNetResp(data, data.length());
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请正确插入鲁通卡";
    }

    @Override
    public String getDevId() {
        // Returns an empty string, whereas the NFC implementation returns null.
        return "";
    }

    @Override
    public int setDevVerKey(String verKey) {
        return 0;
    }
}
