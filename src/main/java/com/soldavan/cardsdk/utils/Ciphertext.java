/*
 * Wraps the DES helper for HTTP request text, turning an empty or null result in either direction
 * into an exception, so callers never get an empty string back.
 */
package com.soldavan.cardsdk.utils;

/**
 * 网络请求的加密解密
 * 
 * 
 */
public class Ciphertext {

	private static String key = ""; // 密钥

	// 加密
	public static String encrypt(String cleartext) throws Exception {

		String result = DES.encryptDES(cleartext, key);

		if (result == null || result.equals("")) {
			throw new Exception("加密http请求异常");
		}

		return result;
	}

	// 解密
	public static String decrypt(String ciphertext) throws Exception {

		String message = DES.decryptDES(ciphertext, key);

		if (message == null || message.equals("")) {
			throw new Exception("解密http请求异常");
		}

		return message;
	}
}
