/*
 * Defines negative SDK error codes from -5001 to -5036, two user-facing message strings, and
 * positive progress codes. No constant here uses -5015, -5024 or -5025. The value -5036 is set out
 * of order, beside -5016.
 */
package com.soldavan.cardsdk.config;

public interface SDKResultCode {
    /**
     * These are compile-time constants, so callers compile the values in. Changing one means
     * rebuilding every user.
     */
    int ERR_COMN_NET_EXP = -5001;
    int ERR_COMN_SELECT_DF = -5002;
    int ERR_COMN_READ_BASE = -5003;
    int ERR_ONLINE_QUERY = -5004;
    int ERR_PARSE_BALANCE = -5005;
    int ERR_READ_BALANCE = -5006;
    int ERR_JSON_EXCEPTION = -5007;
    int ERR_ONLINE_QUERY_EXP = -5008;
    int ERR_READ_CARD_EXCEPTION = -5009;
    int ERR_LOAD_CARD_NOT_SAME = -5010;
    int ERR_PIN_VER = -5011;
    int ERR_LOAD_INIT = -5012;
    int ERR_NOT_LTK = -5013;
    int ERR_NOT_SUPPORTED_TAG = -5014;
    int ERR_LOAD_BALANCE_NOT_ADD = -5016;
    int ERR_LOAD_BALANCE_NOT_ADD_NEW = -5036;
    int ERR_LOAD_REREAD_BALANCE = -5017;
    int ERR_LOAD_APPLY = -5018;
    int ERR_PUBKEY_NULL = -5019;
    int ERR_READERNO_NULL = -5020;
    int ERR_USERNAME_NULL = -5021;
    int ERR_ENCRYPT_REQ_PARAMS = -5022;
    int ERR_DECRYPT_RESP = -5023;
    int ERR_SUBMIT_ORDER_EXP = -5026;
    int ERR_CHECKOUT_CERT = -5027;
    int ERR_SDK_IN_PARAMS = -5028;
    int ERR_SDK_NET_REQ = -5029;
    int ERR_LOADAMOUNT_ARG = -5030;
    int ERR_LOAD_ARG = -5031;       // app传递参数错误，参数不可用
    int ERR_RECHARGE_AMOUNT = -5032;    // 充值金额大于所要充值的值
    int ERR_CERT_OVERDUE = -5033;       // 证书已过期
    int ERR_SEEK_CARD = -5034;      // 寻卡错误
    int ERR_GET_CERT = -5035;       // 获取证书错误

    /**
     * The messages say that only Shandong ETC cards can be recharged, and that the reader tag must
     * be set before use.
     */
    String DESC_NOT_SUPPORT_TAG = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
    String DESC_NOT_SUPPORT_READER_TAG = "不能识别的读卡器，请先设置读卡器标签";

    /**
     * 进度提示信息
     */
    int PRG_EX_SEEK_CARD = 160;
    /**
     * The progress codes are positive, so they can never be mistaken for the negative error codes.
     */
    int PRG_EX_SEEK_CARD_TIMEOUT = 161;
    int PRG_EX_OPERATING_CARD = 162;
    int PRG_SEEKING_CARD = 176;
}
