/*
 * Writes info and error lines to android.util.Log under a tag, which starts as the class's simple
 * name and can be replaced later. Messages are formatted with String.format only when arguments
 * are given.
 */
package com.soldavan.cardsdk;

import android.util.Log;

/**
 * 日志工具，输出到 android.util.Log。只有带参数时才按格式串格式化，
 * 不带参数的消息原样输出（其中可能含有 %）。
 */
public class Logger {
	private String tagName;

	private Logger(String tagName) {
		this.tagName = tagName;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void i(String format, Object... args) {
		Log.i(tagName, format(format, args));
	}

	public void e(String format, Object... args) {
		Log.e(tagName, format(format, args));
	}

	private static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			// A null format is logged as the text "null".
			return String.valueOf(format);
		}
		return String.format(format, args);
	}
}
