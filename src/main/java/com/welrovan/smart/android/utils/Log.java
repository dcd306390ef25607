/*
 * Logging wrapper: the info and debug calls write to Android's log only in debug builds, with the
 * method name prefixed to the message. Crash reports are logged as errors in every build.
 */
package com.welrovan.smart.android.utils;

import com.welrovan.smart.android.BuildConfig;

public class Log {

    public static void i(String tag, String method, String message) {
        if (BuildConfig.DEBUG) android.util.Log.i(tag, method + ": " + message);
    }

    public static void d(String tag, String method, String message) {
        if (BuildConfig.DEBUG) android.util.Log.d(tag, method + ": " + message);
    }

    public static void sendCrash(String report) {
        android.util.Log.e("Crash", report);
    }
}
