package com.welrovan.smart.android.weather.common;

import android.content.Context;
import android.text.format.DateUtils;

public class Utils {

    /**
     * Wind speed arrives in mph and the screen converts it to m/s for metric.
     */
    public static String getSpeedScale(Context context) {
        return WeatherPreference.getTemperatureUnit(context).equals("metric") ? "m/s" : "mph";
    }

    public static String formatLastUpdateTime(Context context, long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
