/*
 * Stand-in: a simulated Shandong ETC CPU card (the physical card), answering the APDUs that the
 * SDK sends. Its answers come from its own state: file 0015, purse balance, PIN and tries left,
 * online serial, and the MAC2/TAC of each load, by the MAC rule of LoadMac.
 */
package com.soldavan.sim;

import com.soldavan.cardsdk.Util;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EtcCard {
    private static final int FILE_0015_LENGTH = 43;
    private final byte[] file0015 = new byte[FILE_0015_LENGTH];
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, String> proves = new HashMap<>();
    private int balance;
    private int serial;
    private String pin = "123456";
    private int pinTries = 3;
    private boolean pinVerified;
    private Pending pending;

    private static final class Pending {
        int amount;
        String terminal;
        String random;
        int serial;
    }

    /**
     * @param cardType  0x16 or 0x17
     * @param cardNo    the 20-digit card number
     * @param plate     the plate, stored in GBK; null leaves it unset (FF)
     * @param balance   the purse balance in fen
     * @param serial    the online serial
     */
    public EtcCard(int cardType, String cardNo, String plate, int balance, int serial) {
        Arrays.fill(file0015, 28, 40, (byte) 0xFF);
        file0015[8] = (byte) cardType;
        System.arraycopy(Util.HexStringToByteArray(cardNo), 0, file0015, 10, 10);
        if (plate != null) {
            Arrays.fill(file0015, 28, 40, (byte) 0);
            byte[] gbk = plate.getBytes(Charset.forName("GBK"));
            System.arraycopy(gbk, 0, file0015, 28, Math.min(gbk.length, 12));
        }
        this.balance = balance;
        this.serial = serial;
    }

    /** Sets the card's PIN and the tries left, for cards whose PIN is not the default. */
    public synchronized void setPin(String pin, int tries) {
        this.pin = pin;
        this.pinTries = tries;
    }

    public synchronized int getBalance() {
        return balance;
    }

    public synchronized int getSerial() {
        return serial;
    }

    /** Processes one command APDU and returns the answer with its status word. */
    public synchronized byte[] process(byte[] apdu) {
        String cmd = Util.ByteArrayToHexString(apdu);
        if (cmd.startsWith("00A4000002")) {
            if (cmd.startsWith("00A40000021001")) {
                pinVerified = false;
                return sw("9000");
            }
            return sw("6A82");
        }
        if (cmd.startsWith("00B0")) {
            if (cmd.startsWith("00B09500")) {
                return sw(Util.ByteArrayToHexString(file0015) + "9000");
            }
            return sw("6A82");
        }
        if (cmd.startsWith("805C0002")) {
            return sw(String.format("%08X", balance) + "9000");
        }
        if (cmd.startsWith("0020000003")) {
            return verify(cmd.substring(10));
        }
        if (cmd.startsWith("805000020B01") && cmd.length() >= 32) {
            return initializeForLoad(cmd);
        }
        if (cmd.startsWith("805200000B") && cmd.length() >= 32) {
            return creditForLoad(cmd.substring(10, 24), cmd.substring(24, 32));
        }
        if (cmd.startsWith("805A000202") && cmd.length() >= 14) {
            String prove = proves.get(Integer.parseInt(cmd.substring(10, 14), 16));
            return sw(prove == null ? "9406" : prove + "9000");
        }
        return sw("6D00");
    }

    private byte[] verify(String pinHex) {
        if (pinTries == 0) {
            return sw("6983");
        }
        if (pinHex.startsWith(pin)) {
            pinTries = 3;
            pinVerified = true;
            return sw("9000");
        }
        pinTries--;
        return sw(pinTries == 0 ? "6983" : String.format("63C%X", pinTries));
    }

    private byte[] initializeForLoad(String cmd) {
        if (!pinVerified) {
            return sw("6982");
        }
        Pending p = new Pending();
        p.amount = (int) Long.parseLong(cmd.substring(12, 20), 16);
        p.terminal = cmd.substring(20, 32);
        byte[] rnd = new byte[4];
        random.nextBytes(rnd);
        p.random = Util.ByteArrayToHexString(rnd);
        p.serial = serial;
        pending = p;
        String serialHex = String.format("%04X", serial);
        String mac1 = LoadMac.mac1(balance, p.amount, p.terminal, p.random, serialHex);
        return sw(String.format("%08X", balance) + serialHex + "0100" + p.random + mac1 + "9000");
    }

    private byte[] creditForLoad(String dateTime, String mac2) {
        Pending p = pending;
        if (p == null) {
            return sw("6901");
        }
        String serialHex = String.format("%04X", p.serial);
        if (!LoadMac.mac2(p.amount, p.terminal, dateTime, p.random, serialHex).equalsIgnoreCase(mac2)) {
            return sw("9302");
        }
        pending = null;
        balance += p.amount;
        serial++;
        String tac = LoadMac.tac(balance, serialHex, p.amount, p.terminal, dateTime);
        proves.put(p.serial, mac2.toUpperCase() + tac);
        return sw(tac + "9000");
    }

    private static byte[] sw(String hex) {
        return Util.HexStringToByteArray(hex);
    }
}
