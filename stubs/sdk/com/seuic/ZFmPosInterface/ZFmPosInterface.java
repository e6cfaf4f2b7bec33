/*
 * Stand-in for the seuic ZF MPOS SDK (ZFmPosInterface): one MPOS per Bluetooth address, its
 * serial number being the address without colons. The card reader passes APDUs to the card in
 * the CardField; the security module signs and decrypts with the device's RSA key pair once the
 * external device check (MD5 of serial number and random) has passed.
 */
package com.seuic.ZFmPosInterface;

import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.utils.MD5X;
import com.soldavan.sim.CardField;
import com.soldavan.sim.SimDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZFmPosInterface {
    private static final Map<String, ZFmPosInterface> devices = new ConcurrentHashMap<>();
    private final SimDevice device;
    private volatile boolean readerOpen;
    private volatile boolean authed;

    private ZFmPosInterface(String address) {
        device = SimDevice.of(address.replace(":", ""));
    }

    public static ZFmPosInterface getInstance(String address) {
        return devices.computeIfAbsent(address, ZFmPosInterface::new);
    }

    /** 0 when the reader is open with a card, 1 when no card is there. */
    public int ZFmPosOpenCardReader() {
        readerOpen = CardField.hasCard();
        return readerOpen ? 0 : 1;
    }

    public void ZFmPosCloseCardReader() {
        readerOpen = false;
    }

    public int ZFmPosGetCardReaderStatus() {
        return readerOpen && CardField.hasCard() ? 0 : 1;
    }

    public int ZFmPosReadOrWriteCard(byte[] cmd, byte[] out, byte[] outLen) {
        byte[] answer = readerOpen ? CardField.transmit(cmd) : null;
        if (answer == null) {
            return 1;
        }
        return answer(answer, out, outLen);
    }

    public int ZFMPOS_ReadSerialNumber(byte[] out, byte[] outLen) {
        return answer(device.id.getBytes(StandardCharsets.US_ASCII), out, outLen);
    }

    /** data: the random (16 ASCII characters) followed by MD5(serial number + random). */
    public int MPOS_ExtAuthDev(byte[] data, int len) {
        if (len != 32) {
            return 2;
        }
        String random = new String(data, 0, 16, StandardCharsets.US_ASCII);
        String md5 = Util.ByteArrayToHexString(data, 16, 16);
        authed = md5.equalsIgnoreCase(MD5X.getMD5(device.id + random));
        return authed ? 0 : 3;
    }

    public int MPOS_PrivKeySign(int hashType, byte[] data, int len, byte[] out, byte[] outLen) {
        if (!authed) {
            return 4;
        }
        byte[] signature = device.sign(Arrays.copyOf(data, len));
        return signature == null ? 5 : answer(signature, out, outLen);
    }

    /** File 0x20 holds the certificate number. */
    public int MPOS_ReadFile(int fileId, int length, byte[] out, byte[] outLen) {
        if (fileId != 0x20) {
            return 6;
        }
        byte[] certNo = device.certNo.getBytes(StandardCharsets.US_ASCII);
        return answer(Arrays.copyOf(certNo, Math.min(length, certNo.length)), out, outLen);
    }

    public int MPOS_PrivKeyDecData(byte[] data, int len, byte[] out, byte[] outLen) {
        if (!authed) {
            return 4;
        }
        byte[] plain = device.decrypt(Arrays.copyOf(data, len));
        return plain == null ? 7 : answer(plain, out, outLen);
    }

    private static int answer(byte[] data, byte[] out, byte[] outLen) {
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = (byte) (data.length >> 8);
        outLen[1] = (byte) data.length;
        return 0;
    }
}
