/*
 * Converts between hex text and bytes under BCD names, passing all the work to Util.
 */
package com.soldavan.cardsdk.utils;

import com.soldavan.cardsdk.Util;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制文本与字节之间的转换
 */
public class StringTools {

	/**
	 * 把前 len 个字符的十六进制文本（ASCII）压缩为字节，两个字符一个字节
	 */
	public static byte[] ASCII_To_BCD(byte[] ascii, int len) {
		// "1234" gives {0x12,0x34}; an odd len or non-hex text gives null, and a len beyond the
		// array throws.
		return Util.HexStringToByteArray(new String(ascii, 0, len, StandardCharsets.US_ASCII));
	}

	/**
	 * 把字节展开为十六进制文本
	 */
	public static String bcd2Str(byte[] bytes) {
		return Util.ByteArrayToHexString(bytes);
	}
}
