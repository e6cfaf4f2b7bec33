/*
 * Stand-in: the security side of a simulated card reader (ZF, JL, Genvict, Landi, ZF MPOS):
 * its device id, its device key (checked by PBOC 3DES MAC in the device check) and its RSA key
 * pair (1024 bits) with the certificate number the server stand-in knows its public key by.
 * Each device is made once per id, with a fresh random key and key pair.
 */
package com.soldavan.sim;

import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.utils.NewDES;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class SimDevice {
    /** The Landi M35 MPOS and the JL reader each stand for one device. */
    public static final String LANDI_ID = "M35000000001";
    public static final String JL_ID = "JL0000000001";

    private static final Map<String, SimDevice> devices = new ConcurrentHashMap<>();

    public final String id;
    public final String devKey;
    public final String certNo;
    private final KeyPair keyPair;

    private SimDevice(String id) throws GeneralSecurityException {
        this.id = id;
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        this.devKey = Util.ByteArrayToHexString(key);
        this.certNo = Util.parseStr(id, 19, "0", true, true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
    }

    public static SimDevice of(String id) {
        return devices.computeIfAbsent(id, k -> {
            try {
                return new SimDevice(k);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public PublicKey publicKey() {
        return keyPair.getPublic();
    }

    /** The device check: the MAC (at least its first 4 bytes) of the random under the device key. */
    public boolean checkMac(String randomHex, String macHex) {
        String expected = NewDES.PBOC_3DES_MAC(randomHex, devKey);
        return macHex != null && macHex.length() >= 8 && expected.startsWith(macHex.toUpperCase());
    }

    /** SHA1withRSA signature with the device's private key. */
    public byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** RSA PKCS#1 v1.5 decryption with the device's private key; null when the block is not for it. */
    public byte[] decrypt(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
