/*
 * Stores the weather screen's settings in the private shared preferences file weather_pref, which
 * prefs opens on every call. Writes use apply, so they reach disk later while readers see the new
 * value at once.
 */
package com.welrovan.smart.android.weather.common;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherPreference {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weather_pref", Context.MODE_PRIVATE);
    }

    /**
     * "metric" for Celsius, "imperial" for Fahrenheit.
     */
    public static String getTemperatureUnit(Context context) {
        return prefs(context).getString("temperature_unit", "metric");
    }

    public static void saveTemperatureUnit(Context context, boolean celsius) {
        prefs(context).edit().putString("temperature_unit", celsius ? "metric" : "imperial").apply();
    }

    /**
     * Returns the timestamp it stored, so the caller can show it without reading it back.
     */
    public static long saveLastUpdateTimeMillis(Context context) {
        long now = System.currentTimeMillis();
        prefs(context).edit().putLong("last_update_time", now).apply();
        return now;
    }

    public static long getLastUpdateTimeMillis(Context context) {
        // 0 means no update time has been saved yet.
        return prefs(context).getLong("last_update_time", 0);
    }

    public static boolean hideDescription(Context context) {
        return prefs(context).getBoolean("hide_description", false);
    }

    public static void setUseLocationEnabled(Context context, boolean useLocation) {
        prefs(context).edit().putBoolean("use_location", useLocation).apply();
    }
}
