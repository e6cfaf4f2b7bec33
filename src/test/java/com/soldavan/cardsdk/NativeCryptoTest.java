/*
 * Checks the SDK's two message ciphers and its failure on a dead server address. The transport
 * cipher in Ciphertext must round-trip Chinese and ASCII text. It must emit only URL-safe Base64
 * characters and must refuse foreign input with its fixed message. The request cipher in
 * NFCTechIsoDep is checked against a fresh RSA key pair. The test opens a request by hand with the
 * private key and two-key triple DES, and feeds a reply built the same way back through
 * deCryptData.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldavan.cardsdk.impl.NFCTechIsoDep;
import com.soldavan.cardsdk.utils.Ciphertext;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCryptoTest {

    @Before
    public void initSdk() {
        // Each test starts from the SDK that Env.sdk() sets up.
        Env.sdk();
    }

    /**
     * DESede needs 24 key bytes, so the 16-byte key becomes K1 K2 K1. copyOf pads bytes 16 to 23
     * with zeros, and arraycopy then fills them with bytes 0 to 7, giving key bytes 0..15 followed
     * by 0..7.
     */
    private static byte[] des3(int mode, byte[] key16, byte[] data) throws Exception {
        byte[] key24 = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    @Test
    public void transportCipherGivesBackChineseAndAsciiText() throws Exception {
        for (String text : new String[] { "{\"username\":\"张三\",\"vlp\":\"鲁A12345\"}", "plain ascii % text" }) {
            String encrypted = Ciphertext.encrypt(text);
            // The pattern admits only letters, digits, '_', '-' and '=', the URL-safe Base64
            // alphabet with padding.
            assertTrue(encrypted, encrypted.matches("[A-Za-z0-9_=-]+"));
            assertEquals(text, Ciphertext.decrypt(encrypted));
        }
        try {
            // A well-formed Base64 string that encrypt did not produce must throw, carrying the
            // cipher's fixed error text.
            Ciphertext.decrypt("AAAAAAAAAAA=");
            fail("a message not under the transport key was opened");
        } catch (Exception expected) {
            assertEquals("解密http请求异常", expected.getMessage());
        }
    }

    @Test
    public void requestsAreSealedForTheServerKeyAndRepliesOpenedWithTheSessionKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair server = generator.generateKeyPair();
        // The modulus is handed over as hex, so the SDK seals each session key for this test's key
        // pair.
        Jni.setServModulus(((RSAPublicKey) server.getPublic()).getModulus().toString(16));
        NFCTechIsoDep transport = new NFCTechIsoDep(null);
        String json = "{\"cardno\":\"" + Env.CARD_NO + "\",\"username\":\"李四\"}";

        String request = transport.enCryptData((byte) 0, json);
        assertEquals(request.toUpperCase(), request);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        // A 1024-bit RSA block is 128 bytes, or 256 hex characters. So the request is the sealed
        // 16-byte session key followed by the hex triple DES ciphertext of the JSON.
        byte[] sessionKey = rsa.doFinal(Util.HexStringToByteArray(request.substring(0, 256)));
        assertEquals(16, sessionKey.length);
        byte[] plain = des3(Cipher.DECRYPT_MODE, sessionKey, Util.HexStringToByteArray(request.substring(256)));
        assertEquals(json, new String(plain, StandardCharsets.UTF_8));

        String reply = "{\"storemoney\":\"10000\",\"username\":\"李四\"}";
        String cipher = Util.ByteArrayToHexString(des3(Cipher.ENCRYPT_MODE, sessionKey,
                reply.getBytes(StandardCharsets.UTF_8)));
        assertEquals(reply, transport.deCryptData((byte) 0, cipher));

        try {
            // Thirty hex characters are 15 bytes, not a whole 8-byte DES block, so opening must
            // throw MyException.
            transport.deCryptData((byte) 0, cipher.substring(0, 30));
            fail("a broken cipher was opened");
        } catch (MyException expected) {
        }
        // The test expects two requests for the same text to carry different sealed key blocks.
        assertNotEquals(request.substring(0, 256), transport.enCryptData((byte) 0, json).substring(0, 256));
    }

    @Test
    public void certCheckAgainstARefusedPortFails() throws Exception {
        int port;
        // Port 0 takes a free port, and closing the socket at once leaves an address with no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CardSDK sdk = CardSDK.instance();
        sdk.setServerUrl("http://127.0.0.1:" + port + "/ws");
        JSONObject result = new JSONObject(sdk.XLCheckCertSync(Env.TERMINAL, Env.USER, ""));
        // The refused connection comes back as result -5029 rather than an exception, and
        // XLNetRequestEx returns an empty string.
        assertEquals(-5029, result.getInt("result"));
        assertEquals("", sdk.XLNetRequestEx(0, "selfpos/getparm", "{}"));
    }
}
