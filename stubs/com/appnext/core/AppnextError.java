/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppnextError {
    public static final String NO_ADS = "No Ads";

    private final String errorMessage;

    public AppnextError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Answers a load for the placement with no ads, on the main thread as the SDK does. */
    public static void noAds(String placementId, Runnable failure) {
        Log.w("Appnext", "Ad failed to load for placement " + placementId + ": no ad network in this build");
        new Handler(Looper.getMainLooper()).post(failure);
    }
}
