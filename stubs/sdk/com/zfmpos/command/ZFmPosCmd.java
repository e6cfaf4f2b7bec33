/*
 * Stand-in for the ZF Bluetooth card reader's SDK (ZFmPosCmd): one reader per Bluetooth
 * address, its device id being the address without colons. It passes APDUs to the card in
 * the CardField, and answers 1101 to them after each card reset until the device check
 * (ZF_IntAuthDev) has passed with the MAC of its device key.
 */
package com.zfmpos.command;

import com.soldavan.cardsdk.Util;
import com.soldavan.sim.CardField;
import com.soldavan.sim.SimDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZFmPosCmd {
    private static final Map<String, ZFmPosCmd> readers = new ConcurrentHashMap<>();
    private final SimDevice device;
    private volatile boolean authed;

    private ZFmPosCmd(String address) {
        device = SimDevice.of(address.replace(":", ""));
    }

    public static ZFmPosCmd getInstance(String address) {
        return readers.computeIfAbsent(address, ZFmPosCmd::new);
    }

    /** 0 and the answer in out (length big-endian in outLen); 1101 before the device check; 1 with no card. */
    public int ZF_ReadOrWriteCard(byte[] cmd, int len, byte[] out, byte[] outLen) {
        if (!authed) {
            return 1101;
        }
        byte[] apdu = new byte[len];
        System.arraycopy(cmd, 0, apdu, 0, len);
        byte[] answer = CardField.transmit(apdu);
        if (answer == null) {
            return 1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        outLen[0] = (byte) (answer.length >> 8);
        outLen[1] = (byte) answer.length;
        return 0;
    }

    public int ZF_IntAuthDev(byte[] random, int len, byte[] mac) {
        authed = device.checkMac(Util.ByteArrayToHexString(random, len), Util.ByteArrayToHexString(mac));
        return authed ? 0 : 1102;
    }

    /** 0 when a card is in the slot. */
    public int ZF_CheckCardStauts() {
        return CardField.hasCard() ? 0 : 1;
    }

    /** Resets the card in the slot: 0 when it answers. A reset card wants a new device check. */
    public int ZF_CardReaderReboot() {
        authed = false;
        return CardField.hasCard() ? 0 : 1;
    }

    /** devid: a length byte and the 12-character device id. */
    public int ZF_GetDevInfo(byte[] devid, byte[] mac, byte[] contractid, byte[] name) {
        byte[] id = device.id.getBytes();
        devid[0] = (byte) id.length;
        System.arraycopy(id, 0, devid, 1, id.length);
        return 0;
    }
}
