/*
 * Shared constants: storage paths under external storage, JSON keys for requests, responses,
 * certificates and orders, the online success code, NFC tip messages, and tags that select a
 * reader technology.
 */
package com.soldavan.cardsdk.config;

import android.os.Environment;

import java.io.File;

public interface SysConstant {
    /**
     * Not a compile-time constant: it runs once, when the interface is first initialized. The
     * trailing separator lets names be appended directly; if storage is /storage/emulated/0,
     * EX_SAVE_PATH becomes /storage/emulated/0/EtcSdk/.
     */
    String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
    String EX_SAVE_PATH = SD_CARD_PATH + "EtcSdk" + File.separator;

    /**
     * These three keys hold the same strings that Response uses, so both produce and parse the
     * same top-level layout.
     */
    String JK_RESP_DATA = "data";
    String JK_RESP_RET = "result";
    String JK_RESP_DESC = "desc";
    String JK_COMMON_READERID = "cardreaderno";
    /**
     * JK_COMMON_UN3RD and JK_CARD_USERNAME share the key username. In one JSONObject, putting both
     * keeps only the last value.
     */
    String JK_COMMON_UN3RD = "username";
    String JK_COMMON_POSID = "posid";
    String JK_TERMINAL_ID = "terminalid";
    String JK_CARD_TYPE = "cardtype";
    String JK_CARD_NETID = "cardnetid";
    String JK_CARD_NO = "cardno";
    String JK_CARD_FULL_NO = "cardfullno";
    String JK_PLATE_NO = "vlp";
    /**
     * JK_PLATE_NO and JK_ORDER_VLP are both vlp, and JK_CERT and JK_CERT_CERT are both cert, so
     * each pair names one key.
     */
    String JK_CARD_BALANCE = "balance";
    String JK_INIT_BALANCE = "initbalance";
    String JK_ACCOUNT_BALANCE = "account_balance";
    String JK_ADJUST_AMOUNT = "adjustmoney";
    String JK_CARD_USERNAME = "username";
    String JK_STORE_AMOUNT = "storemoney";
    String JK_LOAD_AMOUNT = "loadamount";
    String JK_PUB_KEY = "pubkey";
    String JK_PAY_MERCHANT_ID = "paymerno";
    String JK_PAY_KEY = "paykey";
    String JK_CERT_P10 = "p10";
    String JK_CERT_P10_SIGN = "p10sign";
    String JK_CERT_SN = "serialnumber";
    String JK_CERT = "cert";
    String JK_RESP_CODE = "code";
    String JK_RESP_ERRMSG = "errmsg";
    String JK_RESP_CIPHER = "cipher";
    String JK_RESP_CLEAR_DATA_OBJ = "plaindata";
    /**
     * JSON keys are case-sensitive, and the order keys mix capitalized names such as Cardnumber
     * with lowercase ones such as reloadamt, so they must match exactly.
     */
    String JK_ORDER_CARDNUMBER = "Cardnumber";
    String JK_ORDER_CARVLP = "Carvlp";
    String JK_ORDER_CARDBAL = "Cardbal";
    String JK_ORDER_RELOADAMT = "reloadamt";
    String JK_ORDER_PAYNO = "Payno";
    String JK_ORDER_PAYTIME = "Paytime";
    String JK_CARD_RANDOM = "random";
    String JK_ONLINE_SN = "onlinesn";
    String JK_MAC1 = "mac1";
    String JK_MAC2 = "mac2";
    String JK_SYS_WASTE_SN = "syswastesn";
    String JK_APP_WASTE_SN = "wastesn";
    String JK_STORE_TIME = "storetime";
    String JK_LOAD_FLAG = "flag";
    String JK_TAC = "tac";
    String JK_STORE_VER_TIME = "replenishtime";
    String JK_STORE_TYPE = "storetype";
    String JK_ORDER_WASTESN = "WasteSn";
    String JK_ORDER_PAYMONEY = "PayMoney";
    String JK_ORDER_TIME = "PreChargeTime";
    String JK_ORDER_ITEMNUM = "ItemNum";
    String JK_ORDER_SUBWAST = "SubWast";
    String JK_ORDER_TICKET_FLAG = "TicketFlag";
    /**
     * TicketFlag and ticketflag are different keys because JSON keys are case-sensitive.
     */
    String JK_ORDER_TICKET_FLAG_SMALL = "ticketflag";
    String JK_ORDER_TICKET = "Ticket";
    String JK_ORDER_NB = "nb";
    String JK_ORDER_CARDNB = "cardnb";
    String JK_ORDER_AMT = "amt";
    String JK_ORDER_VLP = "vlp";
    String JK_ORDER_TICKET_HEADER = "TicketHeader";
    String JK_ORDER_TICKET_USER = "TicketUser";
    String JK_ORDER_TICKET_PHONE = "TicketPhone";
    String JK_ORDER_TICKET_ADD = "TicketAdd";
    String JK_ORDER_TICKET_MAIL = "TicketMail";
    String JK_ORDER_RES_PAY_NO = "orderno";
    String JK_ORDER_RES_URL = "urlonlypay";
    /**
     * The success code is a string, so compare it with equals. Its leading zeros would be lost if
     * it were parsed as a number.
     */
    String OL_SDK_RESP_OK = "000000";

    String JK_CERT_CERT = "cert";

    /**
     * 提示信息查询
     */
    // SDK提示信息
    String ERR_TIPS_NFC_NOT_FOUND_CARD_1 = "未寻到卡片，请将卡片贴于手机背面NFC感应区";
    String ERR_TIPS_NFC_NOT_FOUND_CARD_2 = "请移开卡片重新贴置于NFC感应区";

    /**
     * 读卡器标签
     */
    // NFC
    int TECH_TAG_NFC = 0;
    /**
     * The tag values 0, 1, 2, 17, 32, 33 and 34 are all different, so a single int can select one
     * reader type.
     */
    int TECH_TAG_CENTERM = 1;
    // 蓝牙
    int TECH_TAG_BLUETOOTH = 2;
    int TECH_TAG_GENVICT_REARVIEW = 17;
    // 蓝牙读卡器
    int TECH_TAG_ZF_BLT = 33;
    // USB读卡器
    int TECH_TAG_USB_LJ_ACS = 32;
    // 蓝牙读卡器
    int TECH_TAG_JL_BLT = 34;
}
