/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry serves at the API the app
 * calls: only the members the app calls. No ads are fetched; every load ends in its failure
 * callback, so the app's fallbacks run.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Answers a load of the ad unit with no fill, on the main thread as the SDK does. */
    public static void noFill(String adUnitId, Runnable failure) {
        Log.w("Ads", "Ad failed to load for " + adUnitId + ": no ad network in this build");
        new Handler(Looper.getMainLooper()).post(failure);
    }
}
