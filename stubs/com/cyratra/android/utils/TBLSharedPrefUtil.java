/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

public class TBLSharedPrefUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tbl_sdk", Context.MODE_PRIVATE);
    }

    public static Pair<String, String> getLastCrashDetected(Context context) {
        return new Pair<>(prefs(context).getString("crash_message", null), prefs(context).getString("crash_stack", null));
    }

    public static void setLastCrashDetected(Context context, String message, String stack) {
        prefs(context).edit().putString("crash_message", message).putString("crash_stack", stack).apply();
    }
}
