/*
 * Reads and tops up a stored-value card by sending ISO 7816 commands through whichever reader
 * wrapper was installed last. One of the setTag overloads must run first: it picks the transport
 * (NFC IsoDep, RF card service, one of several Bluetooth readers, an OBU interface or a USB
 * reader), wraps it in an Iso7816.Tag and records the mode in commMode_. read and load then share
 * that wrapper. Each call connects, selects the application, reads the base info file and
 * disconnects before returning a JSON string with result, data and desc. load also asks a back end
 * for MAC2, writes the card, checks the new balance, runs handleLoadFailed when the write outcome
 * is unclear, and confirms the settled result to the back end.
 */
package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.SystemClock;
import android.text.TextUtils;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.umeng.analytics.MobclickAgent;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.impl.CentermTech;
import com.soldavan.cardsdk.impl.GenvictObu;
import com.soldavan.cardsdk.impl.JLBltReader;
import com.soldavan.cardsdk.impl.LandiMPosTech;
import com.soldavan.cardsdk.impl.LjAcsUsbTech;
import com.soldavan.cardsdk.impl.NFCTechIsoDep;
import com.soldavan.cardsdk.impl.ZFBltReader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 鲁通卡卡片类
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {

    //标准Iso 7816 sdk
    private Iso7816.Tag mTag = null;

    // NFC
    private Tag mNfcTag = null;
    /**
     * Non-null only after the NFC setTag succeeds in getting an IsoDep channel. load and read
     * demand it only when the mode is NFC or no wrapper exists.
     */
    private IsoDep mIsoDep = null;
    //########定义NFC读卡ISODEP,ACS等的配置参数#####################

    private static final int SFI_INFO = 0x15; // 基本信息文件

    private Logger logger = Logger.getLogger(LuTongKa.class);
    // 圈存结果未确定
    public static final int LOAD_RESULT_DEFAULT = 5000;
    // 设备类型
    private int commMode_ = TECH_TAG_NFC; //默认NFC设备

    // ---以下为多接口设备属性查找后的数据---------//
    private int seekCardTimeOut = 30;
    /**
     * Twenty hex characters (ten BCD bytes) from the base info file. read reports the first four
     * as the net id and the remaining sixteen as the card number.
     */
    private String mCardNO;
    private String mCardNetNo;
    /**
     * The caller's card number, cut to its last sixteen characters when twenty are given.
     * handleLoadFailed overwrites it with the number it receives.
     */
    private String mCardNOFromApp = "";
    /**
     * Raw decimal amount string from the load parameters. It is parsed with Integer.parseInt, so
     * an empty or non-numeric value is rejected before any card command.
     */
    private String mLoadAmount;
    /**
     * Decimal balance from the last successful GET BALANCE. read sets it to "0" for card type
     * 0x17, which skips that command.
     */
    private String mCardBalance;
    private String mCloudLoadAmout;
    /**
     * Card type byte from the base info file, at hex offset 16..18 of the reply.
     */
    private int mCardType;
    /**
     * Plate text decoded as GBK from the base info file, or empty when the field starts with FFFF.
     */
    private String mPlateNo;
    /**
     * IsoDep adapter that the NFC-backed Iso7816.Tag sends its commands through.
     */
    private NFCTechIsoDep mNfcTech;

    /**
     * Switches to NFC mode and rebuilds mTag around the tag's IsoDep channel. If the tag offers no
     * IsoDep, mIsoDep becomes null and the method returns without replacing mTag. Later load and
     * read calls then fail the NFC check with ERR_NOT_SUPPORTED_TAG instead of using an earlier
     * wrapper.
     */
    @Override
    public void setTag(Tag nfc_tag) {
        mNfcTag = nfc_tag;
        commMode_ = TECH_TAG_NFC;
        // Logs each technology the tag reports; this is diagnostic only and does not change which
        // path is taken.
        for (String tech : mNfcTag.getTechList()) {
            logger.e("NFC-" + tech);
        }
        mIsoDep = IsoDep.get(mNfcTag);
        if (mIsoDep == null) {
            logger.e("NFC Tag IsoDep is Null");
            return;
        }

        mNfcTech = new NFCTechIsoDep(mIsoDep);
        mTag = new Iso7816.Tag(mNfcTech);
        if (mTag != null) {
            // Only the NFC path sets a timeout; the other setTag overloads leave their wrapper as
            // constructed.
            mTag.setTimeOut(10000);
        } else {
            logger.e("mTag is Null");
        }
    }

    @Override
    public void setTag(AidlRFCard aidlRFCard) {
        // A null service handle leaves both commMode_ and mTag unchanged, so the previous reader
        // stays in effect.
        if (null != aidlRFCard) {
            commMode_ = TECH_TAG_CENTERM;
            mTag = new Iso7816.Tag(new CentermTech(aidlRFCard));
        }
    }

    @Override
    public int setTag(BluetoothDevice bluetoothDevice) {
        try {
            // Clearing mTag first means an unrecognised device leaves no earlier wrapper behind,
            // so load and read fail their null check.
            mTag = null;
            if (bluetoothDevice != null) {
                logger.i("blue device mac:%s", bluetoothDevice.getAddress());
                commMode_ = TECH_TAG_BLUETOOTH;
                // A normal address splits into six octet strings, for example "5A", "46" and four
                // more; the equals checks below are case-sensitive and also need exactly six
                // parts.
                String[] macArray = bluetoothDevice.getAddress().split(":");
                String deviceName = bluetoothDevice.getName();
                // A device with no cached name is treated as an empty name, so only the MAC checks
                // can select a wrapper.
                if (deviceName == null)
                    deviceName = "";
                //如果是ZF-***或者ZF-***-L就使用第三方接口回调
                if (deviceName.startsWith("ZF") ||
                        macArray.length == 6 && macArray[0].equals("5A") && macArray[1].equals("46")) {
                    ZFBltReader zhongfang = new ZFBltReader(bluetoothDevice);
                    mTag = new Iso7816.Tag(zhongfang);
                    logger.i("this is ZF-BlueTooth Reader");
                    return 1;
                } else if (deviceName.startsWith("JL")
                        || macArray.length == 6 && macArray[0].equals("37") && macArray[1].equals("01") && macArray[2].equals("00")) {
                    logger.i("this is a JL-DEV");
                    // Unlike the ZF branch, the JL branch reuses the instance from getInstance
                    // rather than building a new wrapper per call.
                    mTag = new Iso7816.Tag(JLBltReader.getInstance());
                    return 1;
                } else if (deviceName.startsWith("M35")) {
                    // 蓝牙设备LD-MPOS
                    logger.i("this is LD-MPOS");
                    // This branch installs a wrapper but falls through to return 0, unlike the two
                    // branches above that return 1.
                    mTag = new Iso7816.Tag(new LandiMPosTech());
                }
            } else {
                logger.e("蓝牙参数为null");
                return -1;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public void setTag(String deviceName) {
        commMode_ = TECH_TAG_BLUETOOTH;
    }

    @Override
    public int setTag(ObuInterface obuInterface, boolean isnewDev) {
        if (obuInterface != null) {
            commMode_ = TECH_TAG_BLUETOOTH;
            logger.i("this is gv dev");
            GenvictObu gvObu = new GenvictObu(obuInterface);
            gvObu.setNewDevFlag(isnewDev);
            mTag = new Iso7816.Tag(gvObu);
            return 1;
        }
        return 0;
    }

    @Override
    public void setTag(Reader reader) {
        commMode_ = TECH_TAG_USB_LJ_ACS;
        logger.i("this is longjie dev");
        mTag = new Iso7816.Tag(new LjAcsUsbTech(reader));
    }

    /**
     * Sends the error text to the analytics agent only when the host package name equals one fixed
     * value; other hosts send nothing. Every exception is swallowed so that reporting can never
     * interrupt a load or read.
     */
    private void reportError(String errDesc) {
        try {
            String packName = CardSDK.instance().getPackageName();
            if (!TextUtils.isEmpty(packName) && packName.equals("com.manyi.mobile.activity")) {
                //使用友盟统计错误圈存日志
                MobclickAgent.reportError(CardSDK.instance().getAppContext(), errDesc);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized boolean isConnected() {
        if (mTag == null)
            return false;
        return mTag.isConnected();
    }

    @Override
    public synchronized String load(String tradeParamlist, XLResponseHandlerInterface rspHandler) {
        boolean newEtcApiFlag = false;
        // When the SDK holds a new ETC API object, it replaces both back-end calls (request and
        // confirm). It also changes the field names read from the request reply.
        if (CardSDK.instance().getNewEtcApi() != null) {
            newEtcApiFlag = true;
        } else {
            newEtcApiFlag = false;
        }
        JSONObject returnObj = new JSONObject(); //返回字串
        // result_code starts at -1 and each stage overwrites it. sw1sw2 starts as "9000", so
        // parameter errors report that status.
        int result_code = -1;
        String sw1sw2 = "9000";
        String respData = "";
        String desc = "";
        String code = "999999";
        String errmsg = "";
        JSONObject dataObj = new JSONObject();
        JSONObject reqObj = null;

        try {
            // Invalid JSON is answered before any card command, but an installed wrapper is still
            // disconnected so no session is left open.
            reqObj = new JSONObject(tradeParamlist);
        } catch (JSONException e) {
            e.printStackTrace();
            result_code = ERR_LOAD_ARG;
            desc = "圈存参数不合法";
            if (returnObj != null) {
                try {
                    //构建返回Json串
                    returnObj.put("result", result_code);
                    dataObj.put("status", sw1sw2);
                    returnObj.put("data", dataObj);
                    returnObj.put("desc", desc);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }
            if (mTag != null)
                mTag.disconnect();
            return returnObj.toString();
        }
        logger.setTagName("load");
        logger.i("圈存参数:%s", tradeParamlist);
        int load_balance = 0;
        int old_balance = 0;
        // Missing keys become empty strings through optString. wastesn is copied into the back-end
        // request without checks.
        String strWasteSN = reqObj.optString("wastesn");
        mCardNOFromApp = reqObj.optString("cardno");
        // A twenty-character number carries the four-character net prefix, which is dropped. The
        // rest can then be compared with the sixteen card digits after the prefix. Other lengths
        // are kept as given.
        if (mCardNOFromApp.length() == 20) {
            mCardNOFromApp = mCardNOFromApp.substring(4);
        }
        mLoadAmount = reqObj.optString("loadamount");
        try {
            // Zero passes; any other value below 10000, negatives included, is rejected with
            // "amount incorrect". A non-numeric or empty string lands in the NumberFormatException
            // branch instead. Example: "5000" fails, "10000" and "0" pass.
            load_balance = Integer.parseInt(mLoadAmount); //chargingamount
            if (load_balance != 0) {
                if (load_balance < 10000) {
                    result_code = ERR_LOADAMOUNT_ARG;
                    desc = "圈存金额不正确";
                    if (returnObj != null) {
                        try {
                            //构建返回Json串
                            returnObj.put("result", result_code);
                            dataObj.put("status", sw1sw2);
                            returnObj.put("data", dataObj);
                            returnObj.put("desc", desc);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    if (mTag != null)
                        mTag.disconnect();
                    return returnObj.toString();
                }
            }
        } catch (NumberFormatException nexp) {
            result_code = ERR_LOADAMOUNT_ARG;
            desc = "圈存金额不合法";
            if (returnObj != null) {
                try {
                    //构建返回Json串
                    returnObj.put("result", result_code);
                    dataObj.put("status", sw1sw2);
                    returnObj.put("data", dataObj);
                    returnObj.put("desc", desc);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }
            if (mTag != null)
                mTag.disconnect();
            return returnObj.toString();
        }

        // Only NFC mode (0x00) needs IsoDep as well as the tag; the other modes need mTag alone.
        if (commMode_ == TECH_TAG_NFC || mTag == null) {
            // When mTag is null the outer test is true in every mode, so a missing wrapper is
            // always rejected here. In NFC mode the IsoDep channel must also exist.
            if (mIsoDep == null || mTag == null) {
                result_code = ERR_NOT_SUPPORTED_TAG;
                desc = "不能识别的读卡器，请先设置读卡器标签";
                logger.e("mIsoDep or mTag is null, maybe the tag is not supported");
                if (returnObj != null) {
                    try {
                        //构建返回Json串
                        returnObj.put("result", result_code);
                        dataObj.put("status", sw1sw2);
                        returnObj.put("data", dataObj);
                        returnObj.put("desc", desc);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }
                if (mTag != null)
                    mTag.disconnect();
                return returnObj.toString();
            }
        }
        try {
            // Connection failures become ERR_SEEK_CARD. The prompt is the NFC re-tap text when the
            // wrapper reports the NFC id, and the wrapper's own put-card tip otherwise.
            mTag.connect();
        } catch (Exception exp) {
            result_code = ERR_SEEK_CARD;
            if (mTag != null && mTag.getID() == TECH_TAG_NFC) {
                //NFC 标签
                desc = "请移开卡片重新贴置于NFC感应区";
            } else {
                desc = mTag.putCardTips();
            }
            logger.e("寻卡异常2");
            if (returnObj != null) {
                try {
                    //构建返回Json串
                    returnObj.put("result", result_code);
                    dataObj.put("status", sw1sw2);
                    returnObj.put("data", dataObj);
                    returnObj.put("desc", desc);
                } catch (JSONException exp1) {
                    exp1.printStackTrace();
                }
            }
            mTag.disconnect();
            return returnObj.toString();
        }
        Iso7816.Response RESPONSE;
        // 选择PSE
        RESPONSE = mTag.selectByID(DFI_PSE); // 选择PSE
        // 6A82 is the ISO 7816 file-not-found status and is reported as an unsupported card; other
        // statuses ask for a retry. CheckNFCStatus2Desc then swaps the text for a put-card prompt
        // if the card has gone.
        if (!RESPONSE.isOkey()) {
            sw1sw2 = RESPONSE.getSw12S();
            if (sw1sw2.equalsIgnoreCase("6A82")) {
                desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
            } else {
                desc = "选择应用失败，请重试:" + sw1sw2;
            }
            result_code = ERR_COMN_SELECT_DF;
            desc = CheckNFCStatus2Desc(desc);
            if (returnObj != null) {
                try {
                    //构建返回Json串
                    returnObj.put("result", result_code);
                    dataObj.put("status", sw1sw2);
                    returnObj.put("data", dataObj);
                    returnObj.put("desc", desc);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }
            mTag.disconnect();
            return returnObj.toString();
        }
        // The start message is sent only after the application is selected, so earlier failures
        // never announce a start to the handler.
        rspHandler.sendStartMessage();
        // A negative parseBalance result means the reply could not be parsed. A valid value is
        // kept as the balance and becomes old_balance once the base info read succeeds.
        Iso7816.Response BALANCE = mTag.getBalance(true);
        int balance = 0;
        if (BALANCE.isOkey()) {
            sw1sw2 = "9000";
            balance = parseBalance(BALANCE);
            if (balance < 0) {
                result_code = ERR_PARSE_BALANCE;
                desc = "解析余额失败";
                if (returnObj != null) {
                    try {
                        //构建返回Json串
                        returnObj.put("result", result_code);
                        dataObj.put("status", sw1sw2);
                        returnObj.put("data", dataObj);
                        returnObj.put("desc", desc);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }
                mTag.disconnect();
                return returnObj.toString();
            } else {
                mCardBalance = String.valueOf(balance);
            }
        } else {
            sw1sw2 = BALANCE.getSw12S();
            result_code = ERR_READ_BALANCE;
            desc = "查询余额失败";
            if (returnObj != null) {
                try {
                    //构建返回Json串
                    returnObj.put("result", result_code);
                    dataObj.put("status", sw1sw2);
                    returnObj.put("data", dataObj);
                    returnObj.put("desc", desc);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }
            mTag.disconnect();
            return returnObj.toString();
        }
        Iso7816.Response INFO = mTag.readBinary(SFI_INFO); // 读基本信息,不报错则认为是ETC卡
        if (INFO.isOkey()) {
            old_balance = balance;   //旧余额
            // respData is hex, two characters per byte. Offset 16..18 is byte 8, the card type,
            // and 20..40 are bytes 10 to 19, the twenty-digit card number.
            respData = INFO.toString();
            sw1sw2 = INFO.getSw12S();
            logger.e("readBinary ok:%s", sw1sw2);
            // 先按照鲁通卡来识别
            String strCardType = respData.substring(16, 18); // 1" Byte 卡类型
            mCardType = Integer.parseInt(strCardType, 16);
            mCardNO = respData.substring(20, 40); // 10" Byte(BCD) 鲁通卡号
            // Only numbers starting with "37" continue. Any other card sets ERR_NOT_LTK and falls
            // through to the shared JSON build at the end instead of returning early.
            if (!mCardNO.startsWith("37")) {
                result_code = ERR_NOT_LTK;
                desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
            } else {
                // The sixteen digits after the card's net prefix must equal the caller's number.
                // This keeps a top-up prepared for one card from being written to another.
                String appCardNo = mCardNO.substring(4);
                if (!appCardNo.equals(mCardNOFromApp)) {
                    result_code = ERR_LOAD_CARD_NOT_SAME;
                    desc = "圈存卡号不一致";
                    logger.e("圈存卡号不一致,之前卡号:%s,现在卡号:%s", mCardNOFromApp, appCardNo);
                    if (returnObj != null) {
                        try {
                            //构建返回Json串
                            returnObj.put("result", result_code);
                            dataObj.put("status", sw1sw2);
                            returnObj.put("data", dataObj);
                            returnObj.put("desc", desc);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    mTag.disconnect();
                    return returnObj.toString();
                }
                RESPONSE = mTag.verify_old(); // 主动发起密码验证
                // A 63Cx status carries the remaining PIN tries in its low nibble; for example
                // 0x63C2 yields "2 chances left". 6983 is reported as a blocked PIN, and anything
                // else quotes the raw status.
                if (!RESPONSE.isOkey()) {
                    sw1sw2 = RESPONSE.getSw12S();
                    logger.e("verify pin failed:%s", sw1sw2);
                    short swcode = RESPONSE.getSw12();
                    if ((swcode & 0xFFF0) == 0x63C0) {
                        int remain_ret = swcode & 0x000F;
                        desc = String.format("PIN校验失败,剩余%d次机会", remain_ret);
                    } else if (sw1sw2.equals("6983")) {
                        desc = "PIN被锁定，请尽快联系客服";
                    } else {
                        desc = "PIN校验失败，请联系客服:" + sw1sw2;
                    }
                    result_code = ERR_PIN_VER;
                    if (returnObj != null) {
                        try {
                            //构建返回Json串
                            returnObj.put("result", result_code);
                            dataObj.put("status", sw1sw2);
                            returnObj.put("data", dataObj);
                            returnObj.put("desc", desc);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    mTag.disconnect();
                    return returnObj.toString();
                }
                // 初始化圈存
                String strTermID = CardSDK.instance().getTermID();
                // The decimal amount goes to the card as uppercase hex padded with "0" to eight
                // characters. For example, 10000 becomes "2710" and then "00002710". The terminal
                // id comes from the SDK singleton.
                String strCardLoadAmount = String.format("%02X", load_balance);
                strCardLoadAmount = Util.parseStr(strCardLoadAmount, 8, "0", true, true);
                RESPONSE = mTag.initLoad(strCardLoadAmount, strTermID);
                if (!RESPONSE.isOkey()) {
                    sw1sw2 = RESPONSE.getSw12S();
                    logger.e("card int load failed:%s", sw1sw2);
                    desc = "圈存初始化失败:" + sw1sw2;
                    result_code = ERR_LOAD_INIT;
                } else {
                    // 返回余额和交易序号
                    String strResponse = RESPONSE.toString();
                    int strLength = 0;
                    if (strResponse != null)
                        strLength = strResponse.length();

                    logger.e("圈存初始化结果:%s", strResponse);
                    CardBean cardBean = new CardBean();
                    // The init reply is parsed from its end, with L as its length. L-36..L-28 is
                    // the four-byte balance before loading; L-28..L-24 is the two-byte online
                    // serial; L-20..L-12 is the four-byte card random, sent with four leading
                    // zeros; L-12..L-4 is MAC1. The characters at L-24..L-20 and the last four are
                    // not used.
                    String tmp_oldbalance  = strResponse.substring(strLength - 36, strLength - 28);
                    int initBalance = Integer.parseInt(tmp_oldbalance, 16);
                    // The balance is stored as ten-digit zero-padded decimal; for example, hex
                    // 00001388 gives 5000 and "0000005000".
                    cardBean.setCardBalance(String.format("%010d", initBalance)); // 圈存前余额
                    String tmp_onlinesn = strResponse.substring(strLength - 28, strLength - 24);
                    cardBean.setonlineSN(tmp_onlinesn);
                    String tmp_random = strResponse.substring(strLength - 20, strLength - 12);
                    cardBean.setCardRandom("0000" + tmp_random);
                    String tmp_mac1 = strResponse.substring(strLength - 12, strLength - 4);
                    cardBean.setMAC1(tmp_mac1);
                    cardBean.setAppWasteSN(strWasteSN);
                    cardBean.setCardNo(mCardNO);
                    cardBean.setCardType("01");  //鲁通卡
                    String tmpLoadAmount = String.valueOf(load_balance);
                    // The back end receives the amount as decimal padded to ten characters, for
                    // example "0000010000" for 10000, unlike the hex form sent to the card.
                    tmpLoadAmount = Util.parseStr(tmpLoadAmount, 10, "0", true, true);
                    cardBean.setLoadAmount(tmpLoadAmount);
                    logger.i("圈存请求参数:%s", cardBean.toPrintString());

                    String tmpMac2 = "";
                    String tmpSysWasteSN = "";
                    String tmpStoretime = "";
                    String plainRespInfo = ""; // 响应的包体
                    try {
                        // result_code is set to 3001 before the back-end request and to 3003
                        // before the card write. If an exception escapes either step, the
                        // confirmation stage reads this value to learn which phase failed. 3001
                        // means the card was never written; 3003 triggers the anti-removal
                        // recovery.
                        result_code = 3001;
                        code = "pro001";
                        if (newEtcApiFlag) {
                            plainRespInfo = CardSDK.instance().getNewEtcApi().etcLoadRequest(cardBean);
                        } else {
                            plainRespInfo = SDKBussinessApi.instance().cardLoadApply(cardBean);
                        }
                        // The reply must be JSON with code and errmsg, both copied into data, and
                        // only code "000000" leads to the write. The new API keeps its payload
                        // under data with syswasteid; the older one uses plaindata with
                        // syswastesn.
                        JSONObject mainObj = new JSONObject(plainRespInfo);
                        code = mainObj.optString("code", "999999");
                        dataObj.put("code", code);
                        errmsg = mainObj.optString("errmsg", "deault");
                        dataObj.put("errmsg", errmsg);
                        if (code.equals("000000")) {
                            JSONObject plainDataObj = null;
                            if (newEtcApiFlag) {
                                plainDataObj = mainObj.optJSONObject("data");
                                tmpSysWasteSN = plainDataObj.optString("syswasteid");
                            } else {
                                plainDataObj = mainObj.optJSONObject("plaindata");
                                tmpSysWasteSN = plainDataObj.optString("syswastesn");  // 这个是流水号
                            }
                            tmpMac2 = plainDataObj.optString("mac2");
                            tmpStoretime = plainDataObj.optString("storetime"); //圈存时间
                            cardBean.setMAC2(tmpMac2);
                            cardBean.setSysWasteSN(tmpSysWasteSN);
                            cardBean.setLoadTime(tmpStoretime);
                            result_code = 3003;
                            // 卡片开始圈存操作
                            RESPONSE = mTag.load(tmpStoretime, tmpMac2);
                            if (!RESPONSE.isOkey()) {
                                sw1sw2 = RESPONSE.getSw12S();
                                logger.e("圈存失败，进入异常处理流程：%s", sw1sw2);
                                // 此异常流程需要特殊处理
                                String strCardTAC = "11111111";
                                // Status 9302 is settled at once as a failure with result -1 and
                                // no recovery. Any other failed status runs handleLoadFailed,
                                // which may still find that the load took effect and return 0.
                                if (sw1sw2.equals("9302")) {
                                    result_code = -1;
                                    cardBean.setTAC("11111111");
                                } else {
                                    result_code = handleLoadFailed(cardBean, sw1sw2, old_balance, load_balance, strCardTAC, tmp_onlinesn, mCardNOFromApp, rspHandler);
                                    if (result_code == 0) {
                                        desc = "load success";
                                        logger.e("圈存异常处理结束:%d", result_code);
                                    } else {
                                        logger.e("card maybe load failed:%s", sw1sw2);
                                        if (result_code == 9406) {
                                            desc = "圈存失败:" + sw1sw2 + "(9406)";
                                        } else {
                                            desc = "圈存失败:" + sw1sw2;
                                        }
                                        // FFFFFFFF is the TAC recorded when recovery does not
                                        // report success.
                                        cardBean.setTAC("FFFFFFFF");
                                    }
                                }

                                // Every unsuccessful outcome here, the 9302 case included, is
                                // reported together with the card details.
                                if (result_code != 0) {
                                    reportError(sw1sw2 + ":" + cardBean.toPrintString());
                                }
                            } else {
                                //圈存成功了,初始化TAC值为未知TAC
                                String strCardTAC = "66666666";
                                result_code = 0;
                                // A successful write is checked by reading the balance again. With
                                // old_balance 5000 and load_balance 10000, the card must now show
                                // 15000 for result 0. An unchanged balance, any other value, or a
                                // balance read that is not positive leaves the result at
                                // LOAD_RESULT_DEFAULT.
                                BALANCE = mTag.getBalance(true);
                                int afterLoadBalance = parseBalance(BALANCE);
                                if (afterLoadBalance > 0) {
                                    int loadedAmount = old_balance + load_balance;
                                    if (afterLoadBalance == loadedAmount) {
                                        // 圈存成功
                                        result_code = 0;
                                        logger.i("卡片余增加,%d:%d,圈存成功", balance, loadedAmount);
                                        cardBean.setCardBalance(String.format("%010d", afterLoadBalance));
                                    } else if (afterLoadBalance == old_balance) {
                                        // 查询圈存并未增加，一般不可能但是
                                        logger.e("查询余额并未增加：%d--%d", balance, old_balance);
                                        strCardTAC = "77777777";
                                        result_code = LOAD_RESULT_DEFAULT;
                                    } else {
                                        result_code = LOAD_RESULT_DEFAULT;
                                    }
                                    try {
                                        // RESPONSE still holds the write reply here, not the
                                        // balance reply. Its data without status is taken as the
                                        // TAC and must be exactly eight characters, or the result
                                        // becomes undetermined even when the balance matched. When
                                        // this succeeds it replaces whichever marker was set
                                        // above.
                                        strCardTAC = RESPONSE.toStringNoSW();
                                        if (TextUtils.isEmpty(strCardTAC)
                                                || strCardTAC.length() != 8) {
                                            result_code = LOAD_RESULT_DEFAULT;
                                        }
                                    } catch (Exception e) {
                                        result_code = LOAD_RESULT_DEFAULT;
                                        strCardTAC = "55555555";
                                    }
                                } else {
                                    result_code = LOAD_RESULT_DEFAULT;
                                }
                                cardBean.setTAC(strCardTAC);
                                desc = "success";
                            }
                        } else {
                            // Code "000010" maps to ERR_CERT_OVERDUE and every other non-success
                            // code to ERR_LOAD_APPLY. desc carries the back end's errmsg and code
                            // either way.
                            if(code.equals("000010")){
                                result_code = ERR_CERT_OVERDUE;
                            }else{
                                result_code = ERR_LOAD_APPLY;  // 圈存申请失败，see errcode
                            }
                            desc = "圈存申请失败：" + errmsg + "(" + code + ")";
                        }
                    } catch (MyException exp1) {
                        // Each exception keeps the result_code of the phase it interrupted (3001,
                        // 3003 or a later value). MyException and generic failures are reported;
                        // JSON parse failures are not.
                        exp1.printStackTrace();
                        desc = exp1.getMessage();
                        reportError(desc + ":" + cardBean.toPrintString());
                    } catch (JSONException je) {
                        je.printStackTrace();
                        desc = "解析圈存申请结果异常";
                    } catch (Exception e) {
                        desc = "写卡异常:" + e.getMessage();
                        reportError(desc + ":" + e.getMessage()); ///写卡异常上报
                    }
                    // 圈存结果确定时上送圈存确认
                    if (result_code != LOAD_RESULT_DEFAULT) { //圈存结果正常
                        // Any settled result, success or failure, goes on to confirmation. An
                        // undetermined result skips confirmation entirely and only tells the user
                        // to contact support.
                        logger.i("圈存结果确定:%d", result_code);
                        String loadRes = "";
                        if (result_code != 0) {
                            loadRes = "失败";
                            // 3001 means an exception stopped the flow before any write was
                            // attempted, so only the TAC marker is set before confirming.
                            if (result_code == 3001) {
                                cardBean.setTAC("33333333");
                            } else if (result_code == 3003) {
                                // 写卡指令异常，进入防拔处理
                                result_code = LOAD_RESULT_DEFAULT;
                                // 3003 means an exception interrupted the write, so recovery runs
                                // here. If handleLoadFailed throws, result_code stays
                                // LOAD_RESULT_DEFAULT, and the old-API confirmation call is then
                                // skipped.
                                String strCardTAC = "30000003";
                                cardBean.setTAC(strCardTAC);
                                try {
                                    result_code = handleLoadFailed(cardBean, sw1sw2, old_balance, load_balance, strCardTAC, tmp_onlinesn, mCardNOFromApp, rspHandler);
                                } catch (MyException mex) {
                                    mex.printStackTrace();
                                } catch (Exception nex) {
                                    nex.printStackTrace();
                                }

                                if (result_code == 0) {
                                    desc = "load success2";
                                    logger.e("圈存异常处理结束2:%d", result_code);
                                } else {
                                    logger.e("card maybe load failed:%s", sw1sw2);
                                    if (result_code == 9406) {
                                        desc = "圈存失败:" + sw1sw2 + "(9406)";
                                    } else {
                                        desc = "圈存失败:" + sw1sw2;
                                    }
                                    cardBean.setTAC("30000005");
                                }
                            }
                            //圈存失败后再次读一下余额
                            try {
                                // After a failure the balance is reread and, when parsable,
                                // becomes the balance sent in the confirmation and returned in
                                // data.balance. Errors here are ignored.
                                BALANCE = mTag.getBalance(true);
                                if (BALANCE.isOkey()) {
                                    int tmpBlance = parseBalance(BALANCE);
                                    if (tmpBlance >= 0) {
                                        old_balance = tmpBlance;
                                        cardBean.setCardBalance(String.format("%010d", old_balance));
                                    }
                                }
                            } catch (Exception exp2) {
                                // not deal with
                            }
                        } else {
                            // success
                            loadRes = "成功";
                            desc = "圈存成功";
                        }

                        // The new-API branch posts etcLoadConfirm on every pass and does not stop
                        // on success; only the counters end it. That means one pass with a 1 s
                        // pause when the result is 0, and two passes with 1 s and 2 s pauses
                        // otherwise. The old-API branch leaves after a call that returns, so it
                        // repeats only when the call throws.
                        int syncWriteRetry = 2; // 同步最大重试次数
                        int syncAttempt = 1; // 当前同步次数
                        plainRespInfo = null;
                        // 开始同步写卡信息
                        while (true) {
                            // No progress text is sent while the result is undetermined, which can
                            // happen after a failed recovery in the 3003 path.
                            if (result_code != LOAD_RESULT_DEFAULT) {
                                String sendMsg = String.format("正在同步写卡%s信息(%d)", loadRes, syncAttempt);
                                rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, sendMsg);
                            }
                            try {
                                // 成功或失败都要上送圈存确认
                                if (newEtcApiFlag) {
                                    plainRespInfo = CardSDK.instance().getNewEtcApi().etcLoadConfirm(result_code, cardBean);
                                } else {
                                    if (result_code != 0 && result_code != LOAD_RESULT_DEFAULT) {
                                        String errInfo = "正在上送圈存确认失败" + syncAttempt + ":" + cardBean.toPrintString();
                                        reportError(errInfo);
                                    }
                                    if (result_code != LOAD_RESULT_DEFAULT) {
                                        plainRespInfo = SDKBussinessApi.instance().cardLoadValidation(result_code, cardBean);
                                    }
                                    break;
                                }
                            } catch (MyException mex) {
                                logger.e("圈存确认异常：%s", mex.getMessage());
                                String errInfo = "圈存确认异常" + syncAttempt + mex.getMessage() + ":" + cardBean.toPrintString();
                                reportError(errInfo);
                            } catch (Exception nex) {
                                logger.e("圈存确认异常：%s", nex.getMessage());
                            }
                            SystemClock.sleep(syncAttempt * 1000);
                            syncWriteRetry--;
                            syncAttempt++;
                            if (syncWriteRetry <= 0 || result_code == 0) {
                                break;
                            }
                        } //同步写卡信息结束
                        // An empty or absent confirmation reply yields data.code 999008, and a
                        // reply that is not JSON yields 999009; both use desc as errmsg. Otherwise
                        // the reply's code and errmsg are passed through. Every case adds the
                        // latest balance.
                        if (!TextUtils.isEmpty(plainRespInfo)) {
                            logger.e("圈存确认结果：%s", plainRespInfo);
                            try {
                                JSONObject mainObj = new JSONObject(plainRespInfo);
                                code = mainObj.optString("code", "999999");
                                dataObj.put("code", code);
                                dataObj.put("balance", cardBean.getCardBalance()); //返回更新最新余额
                                errmsg = mainObj.optString("errmsg", "deault");
                                dataObj.put("errmsg", errmsg);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                try {
                                    dataObj.put("code", "999009");
                                    dataObj.put("balance", cardBean.getCardBalance());
                                    dataObj.put("errmsg", desc);
                                } catch (JSONException jex) {
                                }
                            }
                        } else {
                            // 上送结果警告，程序并未抛出异常，可以尝试用圈存结果和 TAC确认最终余额
                            try {
                                dataObj.put("code", "999008");
                                dataObj.put("balance", cardBean.getCardBalance());
                                dataObj.put("errmsg", desc);
                            } catch (JSONException jex) {
                            }
                        }
                    } else {
                        logger.i("圈存结果异常，请及时联系客服处理");
                        desc = "圈存结果异常，请及时联系客服处理";
                    }
                }

            }
        } else {
            // A failed base info read becomes ERR_COMN_READ_BASE. The text is replaced with a
            // put-card prompt if the card has gone.
            sw1sw2 = INFO.getSw12S();
            logger.e("readBinary failed:%s", sw1sw2);
            result_code = ERR_COMN_READ_BASE;
            desc = "读取基本文件失败:" + sw1sw2;
            desc = CheckNFCStatus2Desc(desc);
        }
        // 对结果进行格式化返回
        try {
            //构建返回Json串
            returnObj.put("result", result_code);
            dataObj.put("status", sw1sw2);
            returnObj.put("data", dataObj);
            //返回标准错误描述
            returnObj.put("desc", desc);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        //不管结果都要关闭卡片设备
        mTag.disconnect();
        return returnObj.toString();
    }

    @Override
    public synchronized void setSeekCardTime(int timeOutSecond) {
        if (timeOutSecond <= 0) {
            seekCardTimeOut = 10;
        } else if (timeOutSecond > 120) {
            seekCardTimeOut = 120;
        } else {
            seekCardTimeOut = timeOutSecond;
        }
    }

    @Override
    public int handleLoadFailed(CardBean cardBean, String strReqSW, int oldbalance, int loadamount, String cardTAC, String onlinesn, String cardNOFromApp, XLResponseHandlerInterface rspHandler) throws MyException {
        // 命令需要做防拔操作,提交指令
        int req_result = LOAD_RESULT_DEFAULT;
        logger.e("开始异常处理程序，卡内旧余额:%d,圈存金额:%d", oldbalance, loadamount);
        // Storing the caller's number in the field makes the card-match check below compare
        // against it.
        mCardNOFromApp = cardNOFromApp;
        // Becomes true after a pass with no card. The first pass that finds a card again then
        // shows the "do not move the card" prompt once and restarts the countdown.
        boolean sendFangBaFlag = false;
        // The countdown starts one above seekCardTimeOut. Each pass without a card pauses 1 s and
        // decrements, and the loop ends once the value is below zero. With the default 30 that is
        // 32 passes, from 31 down to -1.
        int clientTmpCardRetry = seekCardTimeOut + 1;
        // Set when a wrong card is seen, so the next pass without a card restarts the countdown at
        // seekCardTimeOut.
        boolean changeCardFlag = false;
        while (true) {
            try {
                try {
                    // A MyException from connect is ignored here; isConnected alone decides which
                    // branch runs next.
                    mTag.connect();
                } catch (MyException mexp) {
                    //do not process
                }
                if (mTag.isConnected()) {
                    // 检查是否为同一卡片，如果不是，则继续放卡片,防止用户切卡操作
                    if (sendFangBaFlag) {
                        rspHandler.sendPrgressMessage(PRG_EX_OPERATING_CARD, "正在进行校验，请勿动卡片");
                        clientTmpCardRetry = seekCardTimeOut;
                        sendFangBaFlag = false;  //只提示1次
                    }
                    Iso7816.Response INFO;
                    Iso7816.Response RESPONSE;
                    // 选择PSE
                    RESPONSE = mTag.selectByID(DFI_PSE); // 选择应用
                    if (RESPONSE.isOkey()) {
                        INFO = mTag.readBinary(SFI_INFO); // 读基本信息
                        if (INFO.isOkey()) {
                            // 检查是不是鲁通卡
                            String respData = INFO.toString();
                            String sw12s = INFO.getSw12S();
                            logger.e("防拔流程readBinary ok:%s", sw12s);
                            // Same layout as in load: hex 20..40 holds the twenty-digit card
                            // number.
                            String cardNO = respData.substring(20, 40); // 10" Byte(BCD) 鲁通卡号
                            // 现在不支持山东省以外的鲁通卡，如果切卡就要求放回原来的卡片
                            if (!cardNO.startsWith("37")) {
                                // A card whose number does not start with "37" costs one tick and
                                // a 1 s pause. The loop continues while the countdown is positive
                                // and gives up, returning LOAD_RESULT_DEFAULT, when it reaches
                                // zero.
                                clientTmpCardRetry--;
                                String desc = "该卡无法识别，请放置鲁通卡 " + clientTmpCardRetry  + "秒";
                                logger.e("该卡无法识别，目前仅支持鲁通卡充值圈存:%s", cardNO);
                                sendFangBaFlag = false;
                                rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, desc);
                                //继续循环
                                if (clientTmpCardRetry > 0) {
                                    changeCardFlag = true;
                                    SystemClock.sleep(1000);
                                    continue;
                                } else {
                                    break;
                                }
                            } else {
                                String appCardNo = cardNO.substring(4);
                                // 比较图卡号是不是和原来圈存的一致
                                if (!appCardNo.equals(mCardNOFromApp)) {
                                    // A different card under the reader is handled like an
                                    // unsupported one: one tick, a 1 s pause, and a prompt to
                                    // return the original card.
                                    clientTmpCardRetry--;
                                    String desc = "请放置刚才操作的鲁通卡 " + clientTmpCardRetry  + "秒";
                                    logger.e("圈存卡号不一致,之前卡号:%s,现在卡号:%s", mCardNOFromApp, appCardNo);
                                    sendFangBaFlag = false;
                                    rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, desc);
                                    //继续循环
                                    if (clientTmpCardRetry > 0) {
                                        changeCardFlag = true;
                                        SystemClock.sleep(1000);
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                                //调用防拔指令重新圈存一下
                                int onlineNo = Integer.parseInt(onlinesn, 16);
                                // The online serial is four hex characters from the init reply;
                                // for example, "000A" gives 10.
                                RESPONSE = mTag.preventDraw(onlineNo);
                                if (RESPONSE.isOkey()) {
                                    // A successful reply must carry eight bytes (sixteen hex
                                    // characters). The last four bytes become the TAC, and the
                                    // balance is set to oldbalance + loadamount without reading it
                                    // again.
                                    String preventTAC = RESPONSE.toStringNoSW();
                                    if (preventTAC.length() == 16) {
                                        int afterLoadBalance = oldbalance + loadamount;
                                        String strTAC = preventTAC.substring(8, 16);
                                        logger.i("防拔指令返回TAC:%s", strTAC);
                                        cardBean.setTAC(strTAC);
                                        cardBean.setCardBalance(String.format("%010d", afterLoadBalance));
                                        return 0;
                                    } else {
                                        // Success status with short data counts as a failed
                                        // attempt: the countdown ticks without a pause and the
                                        // user is asked to place the card again.
                                        logger.e("防拔指令9000但是没有数据失败:%s", RESPONSE.getSw12S());
                                        //用户重新放卡操作
                                        if (clientTmpCardRetry < 0) {
                                            logger.e("用户放卡超时");
                                            rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                                            break;
                                        }
                                        clientTmpCardRetry--;
                                        //发送放卡消息
                                        rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                                        sendFangBaFlag = false;
                                    }
                                } else {
                                    String strSW = RESPONSE.getSw12S();
                                    // 9406 is returned directly so the caller can add it to desc.
                                    if (strSW.equals("9406")) {
                                        logger.e("防拔指令9406");
                                        return 9406;
                                    }
                                    logger.e("防拔指令失败:%s,查询余额是否增加", RESPONSE.getSw12S());
                                    Iso7816.Response BALANCE;
                                    int blance = 0;
                                    // Any other failure falls back to the balance. Old plus load
                                    // counts as loaded, using the TAC passed in; the old balance
                                    // counts as not loaded; any other value ends the loop
                                    // undetermined. Example: oldbalance 5000, loadamount 10000;
                                    // 15000 returns 0, 5000 returns ERR_LOAD_BALANCE_NOT_ADD,
                                    // 12000 breaks.
                                    BALANCE = mTag.getBalance(true);
                                    blance = parseBalance(BALANCE);
                                    if (blance >= 0) {
                                        int afterLoadBalance = oldbalance + loadamount;
                                        if (blance == afterLoadBalance) {
                                            // 圈存成功
                                            logger.i("卡片余增加,%d:%d,圈存成功", blance, afterLoadBalance);
                                            // 更新余额
                                            cardBean.setCardBalance(String.format("%010d", afterLoadBalance));
                                            cardBean.setTAC(cardTAC);
                                            return 0;
                                        } else if (blance == oldbalance) {
                                            // 查询圈存并未增加，一般不可能但是
                                            logger.e("查询余额并未增加：%d--%d", blance, oldbalance);
                                            return ERR_LOAD_BALANCE_NOT_ADD;
                                        }
                                        break;
                                    } else {
                                        //用户重新放卡操作
                                        if (clientTmpCardRetry < 0) {
                                            logger.e("用户放卡超时");
                                            rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                                            break;
                                        }
                                        clientTmpCardRetry--;
                                        //发送放卡消息
                                        rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                                        sendFangBaFlag = false;
                                    }
                                }
                            }
                        } else {
                            // If the base info file cannot be read, the same balance comparison
                            // decides the outcome without the anti-removal command.
                            logger.e("防拔流程重新读取基本信息文件失败:%s", INFO.getSw12S());
                            // 查询余额是否增加，
                            Iso7816.Response BALANCE;
                            int blance = 0;
                            BALANCE = mTag.getBalance(true);
                            blance = parseBalance(BALANCE);
                            if (blance >= 0) {
                                int afterLoadBalance = oldbalance + loadamount;
                                if (blance == afterLoadBalance) {
                                    // 圈存成功
                                    logger.i("卡片余增加,%d:%d,圈存成功", blance, afterLoadBalance);
                                    // 更新余额
                                    cardBean.setCardBalance(String.format("%010d", blance));
                                    cardBean.setTAC(cardTAC);
                                    return 0;
                                } else if (blance == oldbalance) {
                                    // 查询圈存并未增加，一般不可能但是
                                    logger.e("查询余额并未增加：%d--%d", blance, oldbalance);
                                    return ERR_LOAD_BALANCE_NOT_ADD;
                                }
                                break;
                            } else {
                                //用户重新放卡操作
                                if (clientTmpCardRetry < 0) {
                                    logger.e("用户放卡超时");
                                    rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                                    break;
                                }
                                clientTmpCardRetry--;
                                //发送放卡消息
                                rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                                sendFangBaFlag = false;
                            }
                        }
                    } else {
                        String strSW = RESPONSE.getSw12S();
                        // 6A82 is treated as a wrong card, with a 1 s pause and a countdown
                        // restart on the next empty pass. Other select failures tick without a
                        // pause.
                        logger.e("防拔流程重新选择1001失败:%s", strSW);
                        if (strSW.equalsIgnoreCase("6A82")) {
                            clientTmpCardRetry--;
                            String desc = "该卡无法识别，目前仅支持鲁通卡充值圈存, " + clientTmpCardRetry  + "秒";
                            //发送放卡消息
                            rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, desc);
                            //继续循环
                            if (clientTmpCardRetry > 0) {
                                changeCardFlag = true;
                                SystemClock.sleep(1000);
                                continue;
                            } else {
                                break;
                            }
                        }
                        //用户重新放卡操作
                        if (clientTmpCardRetry < 0) {
                            logger.e("用户放卡超时");
                            rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                            break;
                        }
                        clientTmpCardRetry--;
                        //发送放卡消息
                        rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                        sendFangBaFlag = false;
                    }
                } else {
                    // 换卡后重新开始计时
                    if (changeCardFlag) {
                        changeCardFlag = false;
                        clientTmpCardRetry = seekCardTimeOut;
                    }
                    clientTmpCardRetry--;
                    //发送放卡消息
                    rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                    sendFangBaFlag = true;
                    //用户重新放卡操作
                    if (clientTmpCardRetry < 0) {
                        logger.e("用户放卡超时");
                        rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                        break;
                    }
                    SystemClock.sleep(1000);
                }
            } catch (Exception exp) {
                // Any other exception, from a command or from parsing a reply, also ticks the
                // countdown without a pause.
                exp.printStackTrace();
                //用户重新放卡操作
                if (clientTmpCardRetry < 0) {
                    logger.e("用户放卡超时");
                    rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                    break;
                }
                clientTmpCardRetry--;
                //发送放卡消息
                rspHandler.sendPrgressMessage(PRG_EX_SEEK_CARD, mTag.reputCardTips() + " " + clientTmpCardRetry + "秒");
                sendFangBaFlag = false;
            }
        }
        logger.i("-----圈存异常处理结束----:%d", req_result);
        // Reaching here means the countdown ran out or the balance matched neither expected value.
        req_result = LOAD_RESULT_DEFAULT;
        return req_result;
    }

    /**
     * Keeps desc while the tag is still connected and otherwise returns the wrapper's put-card
     * prompt; NFC and other wrappers follow the same rule. With no wrapper, desc is returned
     * unchanged. If the wrapper throws, a fixed NFC re-tap prompt replaces it.
     */
    private String CheckNFCStatus2Desc(String desc) {
        try {
            if (mTag == null)
                return desc;
            if (mTag.getID() != TECH_TAG_NFC) {
                if (!mTag.isConnected()) {
                    return mTag.putCardTips();
                } else {
                    return desc;
                }
            } else {
                if (mTag.isConnected()) {
                    return desc;
                } else {
                    return mTag.putCardTips();
                }
            }
        } catch (Exception e) {
            logger.e("CheckNFCStatus2Desc excepion:%s", e.getMessage());
        }
        return "请移开卡片重新贴置于NFC感应区";
    }

    @Override
    public synchronized String read() {
        {
            JSONObject returnObj = new JSONObject(); //返回字串
            int result_code = -1;
            // Starts as "6FFF", so failures before any card command report that status.
            String sw1sw2 = "6FFF";
            String respData = "";
            String desc = "";
            JSONObject dataObj = new JSONObject();
            Iso7816.Response RESPONSE;
            if (commMode_ == TECH_TAG_NFC || mTag == null) {
                // Same rule as in load: a missing wrapper is always rejected, and NFC mode also
                // needs the IsoDep channel.
                if (mIsoDep == null || mTag == null) {
                    result_code = ERR_NOT_SUPPORTED_TAG;
                    desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                    logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
                    if (returnObj != null) {
                        try {
                            //构建返回Json串
                            returnObj.put("result", result_code);
                            dataObj.put("status", sw1sw2);
                            returnObj.put("data", dataObj);
                            returnObj.put("desc", desc);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    if (mTag != null)
                        mTag.disconnect();
                    return returnObj.toString();
                }
            }
            try {
                // A connect failure becomes ERR_SEEK_CARD, with the exception message as desc.
                mTag.connect();
            } catch (MyException me) {
                result_code = ERR_SEEK_CARD;
                desc = me.getMessage();
                logger.e("connect card error:%s", me.getMessage());
                if (returnObj != null) {
                    try {
                        //构建返回Json串
                        returnObj.put("result", result_code);
                        dataObj.put("status", sw1sw2);
                        returnObj.put("data", dataObj);
                        returnObj.put("desc", desc);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }
                if (mTag != null)
                    mTag.disconnect();
                return returnObj.toString();
            }
            RESPONSE = mTag.selectByID(DFI_PSE); // 选择应用
            if (RESPONSE.isOkey()) {
                Iso7816.Response INFO;
                if ((INFO = mTag.readBinary(SFI_INFO)).isOkey()) { // 读基本信息
                    respData = INFO.toString();
                    sw1sw2 = INFO.getSw12S();
                    logger.e("readBinary ok:%s,(%s)", respData, sw1sw2);
                    String strCardType = respData.substring(16, 18); // 1" Byte 卡类型
                    mCardType = Integer.parseInt(strCardType, 16);
                    // Type 0x17 skips GET BALANCE and reports a balance of "0". Every other type
                    // must return a parsable balance or the whole read fails.
                    if (mCardType == 0x17) {
                        logger.i("这是一张鲁通A卡:%d", mCardType);
                        mCardBalance = "0";
                    } else {
                        logger.i("这是一张鲁通B卡:%d", mCardType);
                        int balance = 0;
                        Iso7816.Response BALANCE = mTag.getBalance(true);
                        if (BALANCE.isOkey()) {
                            sw1sw2 = "9000";
                            balance = parseBalance(BALANCE);
                            if (balance < 0) {
                                result_code = ERR_PARSE_BALANCE;
                                desc = "解析余额失败";
                                logger.e("parseBalance:%d,%s", result_code, BALANCE.getBytes());
                                if (returnObj != null) {
                                    try {
                                        //构建返回Json串
                                        returnObj.put("result", result_code);
                                        dataObj.put("status", sw1sw2);
                                        returnObj.put("data", dataObj);
                                        returnObj.put("desc", desc);
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }
                                }
                                mTag.disconnect();
                                return returnObj.toString();
                            } else {
                                mCardBalance = String.valueOf(balance);
                            }
                        } else {
                            sw1sw2 = BALANCE.getSw12S();
                            result_code = ERR_READ_BALANCE;
                            desc = "查询余额失败";
                            if (returnObj != null) {
                                try {
                                    //构建返回Json串
                                    returnObj.put("result", result_code);
                                    dataObj.put("status", sw1sw2);
                                    returnObj.put("data", dataObj);
                                    returnObj.put("desc", desc);
                                } catch (JSONException exp) {
                                    exp.printStackTrace();
                                }
                            }
                            mTag.disconnect();
                            return returnObj.toString();
                        }
                    }
                    // Same layout as in load; numbers not starting with "37" end with ERR_NOT_LTK
                    // and no card fields in data.
                    mCardNO = respData.substring(20, 40); // 10" Byte(BCD) 鲁通卡号
                    if (!mCardNO.startsWith("37")) {
                        result_code = ERR_NOT_LTK;
                        desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                        logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                    } else {
                        // Bytes 28 to 39 (hex 56..80) hold the plate as GBK text. If the first two
                        // bytes are FFFF there is no plate; otherwise all twelve bytes are decoded
                        // and trimmed.
                        String tmpPlateNo = respData.substring(56, 80);
                        tmpPlateNo = tmpPlateNo.substring(0, 4);
                        if (tmpPlateNo.equals("FFFF")) {
                            mPlateNo = "";
                        } else {
                            try {
                                mPlateNo = new String(Util.HexStringToByteArray(respData.substring(56, 80)), "GBK").trim();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                mPlateNo = "";
                                logger.e("the car plate encode gbk exception:%s", e.getMessage());
                            }
                        }
                        logger.e("车牌号:%s,(%s)", mPlateNo, respData.substring(56, 80));
                        String onLineSN = "";
                        String cardBalance = "";
                        // The application is selected again before the PIN check. If this select
                        // fails, both the PIN check and the init command are skipped, and onlinesn
                        // and initbalance stay empty while the result is still success.
                        RESPONSE = mTag.selectByID(DFI_PSE); // 选择PSE
                        if (RESPONSE.isOkey()) {
                            // 主动发起密码验证
                            RESPONSE = mTag.verify_old();
                            if (!RESPONSE.isOkey()) {
                                sw1sw2 = RESPONSE.getSw12S();
                                logger.e("verify pin failed:%s", sw1sw2);
                                short swcode = RESPONSE.getSw12();
                                if ((swcode & 0xFFF0) == 0x63C0) {
                                    int remain_ret = swcode & 0x000F;
                                    desc = String.format("PIN校验失败,剩余%d次机会", remain_ret);
                                } else if (sw1sw2.equals("6983")) {
                                    desc = "PIN被锁定，无法圈存，请尽快联系客服";
                                } else {
                                    desc = "PIN校验失败，请联系客服:" + sw1sw2;
                                }
                                result_code = ERR_PIN_VER;
                                if (returnObj != null) {
                                    try {
                                        //构建返回Json串
                                        returnObj.put("result", result_code);
                                        dataObj.put("status", sw1sw2);
                                        returnObj.put("data", dataObj);
                                        returnObj.put("desc", desc);
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }
                                }
                                mTag.disconnect();
                                return returnObj.toString();
                            }
                            logger.i("读卡初始化...");
                            //自己发一个卡初始化，，返回TXSN
                            String strTermID = CardSDK.instance().getTermID();
                            String strCardLoadAmount = Util.parseStr("0", 8, "0", true, true);  //左填充0
                            // A zero amount makes the init command return the balance and online
                            // serial without preparing a real top-up. A failure here is only
                            // reported, not returned, which leaves onlinesn and initbalance empty.
                            RESPONSE = mTag.initLoad(strCardLoadAmount, strTermID);
                            if (!RESPONSE.isOkey()) {
                                String strCardSW = RESPONSE.getSw12S();
                                logger.e("card int load failed:%s", strCardSW);
                                String errDesc = mCardNO + ":读卡初始化失败:" + strCardSW;
                                reportError(errDesc);
                            } else {
                                // 返回余额和交易序号
                                String strResponse = RESPONSE.toString();
                                int strLength = 0;
                                if (strResponse != null)
                                    strLength = strResponse.length();
                                logger.i("读卡初始化结果:%s", strResponse);
                                // Same end-relative offsets as in load. The serial is padded with
                                // "0" to ten characters; for example, "000A" becomes "000000000A".
                                String tmp_oldbalance = strResponse.substring(strLength - 36, strLength - 28);
                                int oldbalance = Integer.parseInt(tmp_oldbalance, 16);
                                cardBalance = String.format("%010d", oldbalance); // 圈存前余额
                                String tmp_onlinesn = strResponse.substring(strLength - 28, strLength - 24);
                                onLineSN = Util.parseStr(tmp_onlinesn, 10, "0", true, true);   //左填充0
                                logger.i("读卡初始化卡内余额:%s，计数器：%s", cardBalance, onLineSN);
                            }
                        }
                        try {
                            dataObj.put("cardtype", mCardType);
                            // cardnetid is the first four digits and cardno the remaining sixteen,
                            // the form load compares against.
                            dataObj.put("cardnetid", mCardNO.substring(0, 4));
                            dataObj.put("cardno", mCardNO.substring(4));
                            dataObj.put("cardfullno", mCardNO);
                            dataObj.put("vlp", mPlateNo);
                            dataObj.put("balance", mCardBalance);
                            dataObj.put("onlinesn", onLineSN);
                            dataObj.put("initbalance", cardBalance);
                            result_code = 0;  // 表示成功的
                            desc = "OK";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result_code = ERR_JSON_EXCEPTION;
                            desc = "组装响应数据失败";
                            logger.e("queryCardInfo build the dataObj exception:%s", e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            result_code = ERR_READ_CARD_EXCEPTION;
                            desc = "读卡异常";
                        }
                    }
                } else {
                    // A failed base info read becomes ERR_COMN_READ_BASE, with the text switched
                    // to a put-card prompt if the card has gone.
                    sw1sw2 = INFO.getSw12S();
                    logger.e("readBinary failed:%s", sw1sw2);
                    result_code = ERR_COMN_READ_BASE;
                    desc = "读取基本信息文件失败:" + sw1sw2;
                    desc = CheckNFCStatus2Desc(desc);
                }
            } else {
                // A failed select becomes ERR_COMN_SELECT_DF: 6A82 is reported as an unsupported
                // card and other statuses ask for a retry.
                sw1sw2 = RESPONSE.getSw12S();
                logger.e("选择应用 失败:%s", sw1sw2);
                result_code = ERR_COMN_SELECT_DF;
                if (sw1sw2.equalsIgnoreCase("6A82")) {
                    desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                } else {
                    desc = "选择应用失败,请重试:" + sw1sw2;
                }
                desc = CheckNFCStatus2Desc(desc);
            }
            try {
                //构建返回Json串
                returnObj.put("result", result_code);
                dataObj.put("status", sw1sw2);
                returnObj.put("data", dataObj);
                returnObj.put("desc", desc);
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
            //不管结果都要关闭卡片设备
            if (mTag != null)
                mTag.disconnect();
            return returnObj.toString();
        }
    }

    @Override
    public int seekCard() {
        if (mTag != null) {
            return mTag.seekCard();
        } else {
            logger.e("please set Tag first...");
            return -1;
        }
    }

    @Override
    public int seekCard(int timeOutSecond, XLResponseHandlerInterface handler) {
        if (mTag != null)
            return mTag.seekCard(timeOutSecond, handler);
        logger.e("please set Tag first...");
        Response resp = new Response();
        resp.setResult(-1);
        resp.setDesc("please init tag first");
        handler.sendFailureMessage(resp.toString());
        return -1;
    }

    @Override
    public int stopSeekCard() {
        if (mTag != null)
            return mTag.stopSeekCard();
        logger.e("please set Tag first...");
        return -1;
    }

    @Override
    public int getTagID() {
        return mTag == null ? -1 : mTag.getID();
    }

    @Override
    public void disConnect() {
        mTag.disconnect();
    }

    @Override
    public Iso7816.Tag getTag() {
        return mTag;
    }
}
