package com.welrovan.smart.android.news.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class NewsUtils {

    /**
     * The ISO country of the cellular network, else of the SIM, in upper case; "" when neither is
     * known.
     */
    public static String getUserCountryByCellularNetwork(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String country = tm.getNetworkCountryIso();
            if (country == null || country.length() != 2) country = tm.getSimCountryIso();
            if (country == null || country.length() != 2) return "";
            return country.toUpperCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }
}
