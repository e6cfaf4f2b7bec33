/*
 * Static helpers that pad text, read big-endian integers and convert between bytes and hex. Hex
 * output is upper case. Converting null bytes to hex gives an empty string, while bad hex text
 * converts to null, which Iso7816.Tag checks for.
 */
package com.soldavan.cardsdk;

/**
 * 字符串、十六进制及数值转换工具
 */
public class Util {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 用 fill 把 str 填充到 len 位：left 为 true 时在左边填充，否则在右边；
	 * cut 为 true 时超出 len 的部分被截掉，只保留前 len 位。
	 */
	public static String parseStr(String str, int len, String fill, boolean left, boolean cut) {
		StringBuilder sb = new StringBuilder(str == null ? "" : str);
		// fill is added whole on each pass, so a multi-character fill can overshoot len, and only
		// cut trims it back; for example, ("12", 5, "0", true, false) gives 00012. Text already
		// longer than len comes back unchanged unless cut is set.
		while (sb.length() < len) {
			if (left) {
				sb.insert(0, fill);
			} else {
				sb.append(fill);
			}
		}
		if (cut && sb.length() > len) {
			return sb.substring(0, len);
		}
		return sb.toString();
	}

	/** 从 start 开始的 len 个字节按大端序转为整数 */
	public static int toInt(byte[] bytes, int start, int len) {
		int value = 0;
		// Each byte shifts earlier ones up by 8 bits, so {0x01,0x2C} gives 300; with len above 4
		// the first bytes are shifted out of the int.
		for (int i = start; i < start + len; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	public static String ByteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return ByteArrayToHexString(bytes, 0, bytes.length);
	}

	public static String ByteArrayToHexString(byte[] bytes, int len) {
		return ByteArrayToHexString(bytes, 0, len);
	}

	public static String ByteArrayToHexString(byte[] bytes, int offset, int len) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// The high nibble goes first, and masking after the shift handles negative bytes, so
			// 0xAB gives AB.
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** 十六进制字符串转字节数组，不是合法十六进制时返回 null */
	public static byte[] HexStringToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts both cases and returns -1 for a non-hex character; an empty
			// string gives an empty array, not null.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static String getMillsTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}
}
