/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
    private final String placementId;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
    }

    public void setOrientation(String orientation) {
    }

    public void setBackButtonCanClose(boolean canClose) {
    }

    /** The app sets no error callback, so the failed load only leaves the ad unloaded. */
    public void loadAd() {
        AppnextError.noAds(placementId, () -> { });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }

    public void destroy() {
    }
}
