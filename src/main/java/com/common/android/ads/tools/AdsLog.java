/*
 * Each method passes tag and message straight to the android.util.Log call of the same level, d,
 * i, w or e, so the output lands in logcat.
 */
package com.common.android.ads.tools;

import android.content.Context;
import android.util.Log;

/**
 * Log calls of the ad classes.
 */
public class AdsLog {

    public static void d(Context context, String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(Context context, String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(Context context, String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(Context context, String tag, String msg) {
        Log.e(tag, msg);
    }
}
