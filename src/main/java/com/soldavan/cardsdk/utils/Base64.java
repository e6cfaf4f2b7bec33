/*
 * Converts Base64 text in both directions through java.util.Base64; decode is an instance method,
 * so it needs an object.
 */
package com.soldavan.cardsdk.utils;

/**
 * Base64 编解码，交给 java.util.Base64
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
