/*
 * Keeps one app-private preferences file in static fields so string settings can be saved, read
 * and wiped from anywhere. init must run first: it stores the first non-null Context and builds
 * the shared editor. putString and clearAll do nothing until then, while getString can open the
 * file on demand if a context is already stored. Failures come back as false or an empty string,
 * never as exceptions.
 */
package com.soldavan.cardsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 功能：持久化类，使用前需调用init进行初始化
 * 
 */
public class SharedPrefUtil {
	private static Context mContext = null;

	private static SharedPreferences sharedPreferences = null;

	private static SharedPreferences.Editor editor = null;

	private final static String SPNAME = "EtcSdkCfg";

	public static void init(Context context) {
		try {
			// Only the first non-null context is kept, so later init calls reuse the same
			// preferences and editor.
			if (context != null && mContext == null) {
				mContext = context;

				sharedPreferences = mContext.getSharedPreferences(SPNAME,
						android.content.Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Context getContext() {
		return mContext;
	}

	public static boolean putString(String key, String value) {
		try {
			if (TextUtils.isEmpty(key)) {
				return false;
			}
			if (editor != null && null != key) {
				editor.putString(key, value);
				// commit writes synchronously, and its boolean becomes the caller's success flag.
				return editor.commit();
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static String getString(String key) {
		String value = "";
		try {
			if (TextUtils.isEmpty(key)) {
				return value;
			}

			if (sharedPreferences == null) {
				if (mContext == null) {
					return value;
				}

				sharedPreferences = mContext.getSharedPreferences(SPNAME,
						android.content.Context.MODE_PRIVATE);
			}
			// A missing key reads as an empty string, the same value the failure paths return.
			value = sharedPreferences.getString(key, "");
		} catch (Exception e) {

		}
		return value;
	}



	public static void clearAll() {
		if (editor != null) {
			editor.clear();
			editor.commit();
		}
	}
}
