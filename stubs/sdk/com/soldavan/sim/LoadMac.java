/*
 * Stand-in: the load MAC rule that the simulated ETC card (EtcCard) and the ETC server stand-in
 * share, in place of the card issuer's key system. Every MAC is NewDES.PBOC_3DES_MAC over the
 * fields below under the 16-byte load key, cut to 4 bytes.
 */
package com.soldavan.sim;

import com.soldavan.cardsdk.utils.NewDES;

public final class LoadMac {
    /** The load key that the simulated cards and the server stand-in share. */
    public static final String LOAD_KEY = "3F1A5C7E9B2D4F6081A3C5E7092B4D6F";
    /** The key a simulated card computes its TAC with. */
    public static final String TAC_KEY = "8C2E4A6B1D3F5E7092A4B6C8DAEC0F12";

    private LoadMac() {
    }

    private static String mac(String dataHex, String keyHex) {
        return NewDES.PBOC_3DES_MAC(dataHex, keyHex).substring(0, 8);
    }

    /** MAC1 of INITIALIZE FOR LOAD: old balance, amount, type 02, terminal, card random, serial. */
    public static String mac1(int balance, int amount, String terminal, String random, String serial) {
        return mac(String.format("%08X%08X02", balance, amount) + terminal + random + serial, LOAD_KEY);
    }

    /** MAC2 of CREDIT FOR LOAD: amount, type 02, terminal, date and time, card random, serial. */
    public static String mac2(int amount, String terminal, String dateTime, String random, String serial) {
        return mac(String.format("%08X02", amount) + terminal + dateTime + random + serial, LOAD_KEY);
    }

    /** TAC of a load: new balance, serial, amount, type 02, terminal, date and time. */
    public static String tac(int newBalance, String serial, int amount, String terminal, String dateTime) {
        return mac(String.format("%08X", newBalance) + serial + String.format("%08X02", amount) + terminal + dateTime,
                TAC_KEY);
    }
}
