/*
 * Encrypts and decrypts strings through native routines and carries the result as URL-safe Base64
 * text. Encryption runs the native cipher, packs its text output into BCD bytes, Base64-encodes
 * them, then swaps + and / for - and _. Decryption undoes each step in reverse order. Both methods
 * return an empty string when a native call fails.
 */
package com.soldavan.cardsdk.utils;

import android.util.Log;

import com.soldavan.cardsdk.Jni;

import java.security.GeneralSecurityException;
import java.util.StringTokenizer;

/**
 * DES加密解密工具类
 * 
 */
public class DES {

	private static final String TAG = "DES";

	/**
	 * 加密
	 * 
	 * @param encryptString
	 *            待加密字符串
	 * @param encryptKey
	 *            密钥，未使用
	 * @return 加密后的字符串
	 * @throws GeneralSecurityException
	 */
	public static String encryptDES(String encryptString, String encryptKey)
			throws GeneralSecurityException {
		String temp_enc;

		temp_enc = Jni.EncryptDES(encryptString, encryptString.length());
		// An empty native result is treated as failure, which Ciphertext then turns into an
		// exception.
		if (temp_enc.equals("")) {
			Log.e(TAG, "Jni.EncryptDES Failed");
			return "";
		}

		byte[] encryptedData = StringTools.ASCII_To_BCD(
				temp_enc.getBytes(), temp_enc.length());

		String changeCode = Base64.encode(encryptedData);

		// These swaps keep the Base64 text safe inside URLs; decryptDES reverses them before
		// decoding.
		String temp = str_replace("+", "-", changeCode);
		temp = str_replace("/", "_", temp);

		return temp;

	}

	/**
	 * 解密
	 * 
	 * @param decryptString
	 *            待解密字符串
	 * @param decryptKey
	 *            密钥，未使用
	 * @return 解密后的字符串
	 * @throws GeneralSecurityException
	 */
	public static String decryptDES(String decryptString, String decryptKey)
			throws GeneralSecurityException {

		byte[] cipherData;
		String decryptedData;

		// Empty input returns early, so Ciphertext.decrypt reports it as a failure.
		if (decryptString == null || decryptString.equals("")) {
			return "";
		}

		String temp = str_replace("-", "+", decryptString);
		temp = str_replace("_", "/", temp);

		Base64 base64 = new Base64();
		cipherData = base64.decode(temp);

		// Converts the decoded bytes back to text, because the native routine takes a string and
		// its length.
		String strCipherData = StringTools.bcd2Str(cipherData);
		decryptedData = Jni.DecryptDES(strCipherData, strCipherData.length());
		if (decryptedData.equals("")) {
			Log.e(TAG, "Jni.DecryptDES Failed");
			return "";
		}

		return decryptedData;
	}

	/**
	 * Tokenizing with delimiters returned lets each match be swapped as its own token.
	 * StringTokenizer treats from as a set of characters, so a plain replacement needs a
	 * single-character from: ("+", "-", "a+b") gives "a-b".
	 */
	public static String str_replace(String from, String to, String source) {
		StringBuffer bf = new StringBuffer("");
		StringTokenizer st = new StringTokenizer(source, from, true);
		String tmp;
		while (st.hasMoreTokens()) {
			tmp = st.nextToken();
			if (tmp.equals(from)) {
				bf.append(to);
			} else {
				bf.append(tmp);
			}
		}
		return bf.toString();
	}

}
