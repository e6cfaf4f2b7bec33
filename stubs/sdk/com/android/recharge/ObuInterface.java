/*
 * Stand-in for the Genvict Bluetooth OBU's SDK class com.android.recharge.ObuInterface. The app
 * hands it to the SDK; here it is built for one simulated OBU, given its serial number and
 * firmware version (below 200: an old OBU, which signs and decrypts with its own key pair; from
 * 200: a new OBU, which answers card commands only after the device check with its device key).
 * Card commands come in the A300 frame (A400 for the OBU's ESAM) and go to the card in the
 * CardField.
 */
package com.android.recharge;

import com.genvict.bluetooth.manage.OnCardCheckListener;
import com.soldavan.cardsdk.Util;
import com.soldavan.sim.CardField;
import com.soldavan.sim.SimDevice;

import etc.obu.data.DeviceInformation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ObuInterface {
    private final SimDevice device;
    private final String verId;
    private final boolean newDevice;
    private volatile boolean authed;
    private Runnable fieldListener;

    public ObuInterface(String sn, String verId) {
        this.device = SimDevice.of(sn);
        this.verId = verId;
        this.newDevice = Integer.parseInt(verId) >= 200;
    }

    public DeviceInformation getDeviceInformation() {
        DeviceInformation info = new DeviceInformation();
        info.Sn = device.id;
        info.VerId = verId;
        return info;
    }

    /** A2: starts the communication with the card slot. */
    public boolean iccReset() {
        return CardField.hasCard();
    }

    public int intAuthDev(int len, String random, String mac) {
        authed = device.checkMac(random, mac);
        return authed ? 0 : 0x6988;
    }

    /** Resets the card: 0 when a card answers. */
    public int ModuleReset(byte slot) {
        return CardField.hasCard() ? 0 : 1;
    }

    /**
     * cmd: A300 (card) or A400 (ESAM), TLV length (2 bytes, little-endian), 80, length, 01, APDU
     * length, APDU. resp: B300/B400, status, TLV length (2 bytes, little-endian), 80, length, 01,
     * answer length, answer.
     */
    public int transCommand(boolean encrypted, byte flag, byte[] cmd, int len, byte[] resp) {
        int lenBytes = (cmd[5] & 0x80) != 0 ? (cmd[5] & 0x7F) : 0;
        int apduStart = 8 + lenBytes;
        byte[] apdu = Arrays.copyOfRange(cmd, apduStart, apduStart + (cmd[apduStart - 1] & 0xFF));
        byte[] answer;
        int status = 0;
        if (newDevice && !authed) {
            answer = new byte[0];
            status = 1;
        } else if (cmd[0] == (byte) 0xA4) {
            answer = esam(apdu);
        } else {
            answer = CardField.transmit(apdu);
            if (answer == null) {
                answer = new byte[0];
                status = 2;
            }
        }
        int tlvLength = answer.length + 4;
        resp[0] = (byte) (cmd[0] + 0x10);
        resp[1] = (byte) status;
        resp[2] = 0;
        resp[3] = (byte) tlvLength;
        resp[4] = (byte) (tlvLength >> 8);
        resp[5] = (byte) 0x80;
        resp[6] = (byte) (answer.length + 2);
        resp[7] = 0x01;
        resp[8] = (byte) answer.length;
        System.arraycopy(answer, 0, resp, 9, answer.length);
        return status;
    }

    private byte[] esam(byte[] apdu) {
        String cmd = Util.ByteArrayToHexString(apdu);
        return Util.HexStringToByteArray(cmd.equals("00A4000002DF0A") ? "9000" : "6A82");
    }

    /** Reports the card status when started and on each change, until stopped. */
    public synchronized void startCardCheckListener(boolean start, int interval, final OnCardCheckListener listener) {
        if (fieldListener != null) {
            CardField.removeListener(fieldListener);
            fieldListener = null;
        }
        if (start) {
            fieldListener = new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChange(CardField.hasCard() ? 1 : 0);
                }
            };
            CardField.addListener(fieldListener);
            new Thread(fieldListener, "obu-card-check").start();
        }
    }

    /** The certificate number, as hex of its ASCII characters. */
    public String GetCert() {
        return Util.ByteArrayToHexString(device.certNo.getBytes(StandardCharsets.US_ASCII));
    }

    public int GetDataSign(byte[] data, int len, byte[] signature) {
        byte[] sign = device.sign(Arrays.copyOf(data, len));
        if (sign == null) {
            return 1;
        }
        System.arraycopy(sign, 0, signature, 0, sign.length);
        return 0;
    }

    /** Writes the length of the plain data, then the plain data. */
    public int PrikeyDecypt(byte[] cipher, int len, byte[] plain) {
        byte[] data = device.decrypt(Arrays.copyOf(cipher, len));
        if (data == null) {
            return 1;
        }
        plain[0] = (byte) data.length;
        System.arraycopy(data, 0, plain, 1, data.length);
        return 0;
    }
}
