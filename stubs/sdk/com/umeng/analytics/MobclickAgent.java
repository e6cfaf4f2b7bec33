/*
 * Stand-in for Umeng analytics' MobclickAgent (the served Umeng jars do not load under
 * Robolectric). A plain stand-in: reportError writes the report to the log instead of sending it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void reportError(Context context, String error) {
        Log.w("MobclickAgent", "reportError: " + error);
    }
}
