/*
 * Produces the MD5 of a string's UTF-8 bytes as 32 upper-case hex digits.
 */
package com.soldavan.cardsdk.utils;

import com.soldavan.cardsdk.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5X {

	/** 字符串 UTF-8 编码的 MD5，十六进制文本 */
	public static String getMD5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Every Java platform must provide MD5, so the catch only turns a checked exception
			// into an unchecked one; null text throws NullPointerException.
			return Util.ByteArrayToHexString(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
