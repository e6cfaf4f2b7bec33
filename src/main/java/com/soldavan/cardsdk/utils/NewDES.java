/*
 * Computes the PBOC 3DES MAC over hex text with a 16-byte key.
 */
package com.soldavan.cardsdk.utils;

import com.soldavan.cardsdk.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBOC 3DES MAC
 */
public class NewDES {

	/**
	 * PBOC 3DES MAC：数据后补 80 再补 00 到 8 字节的整数倍，初始向量为全 0；
	 * 前面各块用密钥左半部分做单 DES 链式加密，最后一块用 16 字节密钥做 3DES 加密。
	 *
	 * @param dataHex 数据的十六进制文本
	 * @param keyHex  16 字节密钥的十六进制文本
	 * @return 8 字节 MAC 的十六进制文本，参数不合法时为空串
	 */
	public static String PBOC_3DES_MAC(String dataHex, String keyHex) {
		byte[] data = Util.HexStringToByteArray(dataHex);
		byte[] key = Util.HexStringToByteArray(keyHex);
		if (data == null || key == null || key.length != 16) {
			return "";
		}
		try {
			// A padding block is always added: 8 data bytes become 2 blocks (80 followed by seven
			// 00), and 5 bytes become 1 block.
			int blocks = data.length / 8 + 1;
			byte[] padded = new byte[blocks * 8];
			System.arraycopy(data, 0, padded, 0, data.length);
			// The rest of padded is already zero from array creation, which supplies the 00 fill.
			padded[data.length] = (byte) 0x80;

			byte[] tripleKey = new byte[24];
			System.arraycopy(key, 0, tripleKey, 0, 16);
			// Copying the first 8 key bytes to the end forms the 24-byte key K1 K2 K1 that DESede
			// needs from a 16-byte key.
			System.arraycopy(key, 0, tripleKey, 16, 8);
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
			des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"));

			byte[] mac = new byte[8];
			for (int b = 0; b < blocks; b++) {
				for (int i = 0; i < 8; i++) {
					mac[i] ^= padded[b * 8 + i];
				}
				// Each block is XORed into the running MAC before encryption; data of under 8
				// bytes makes a single block and uses only 3DES.
				mac = (b == blocks - 1) ? des3.doFinal(mac) : des.doFinal(mac);
			}
			return Util.ByteArrayToHexString(mac);
		} catch (Exception e) {
			// A cipher failure returns the same empty string as bad arguments, so the caller
			// cannot tell the two apart.
			return "";
		}
	}
}
