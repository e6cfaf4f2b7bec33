package com.soldavan.cardsdk.utils;

/**
 * 十六进制文本与字节之间的转换
 */
public class StringTools {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 把前 len 个字符的十六进制文本（ASCII）压缩为字节，两个字符一个字节
	 */
	public static byte[] ASCII_To_BCD(byte[] ascii, int len) {
		byte[] bcd = new byte[len / 2];
		for (int i = 0; i < bcd.length; i++) {
			int hi = Character.digit(ascii[2 * i], 16);
			int lo = Character.digit(ascii[2 * i + 1], 16);
			bcd[i] = (byte) ((hi << 4) | lo);
		}
		return bcd;
	}

	/**
	 * 把字节展开为十六进制文本
	 */
	public static String bcd2Str(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
