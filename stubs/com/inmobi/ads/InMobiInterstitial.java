/*
 * Stand-in for the InMobi ads SDK, which no registry serves at the API the app calls: only the
 * members the app calls. No ads are fetched; every load ends in its failure callback, so the
 * app's fallbacks run.
 */
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        InMobiAdRequestStatus.noFill(placementId, () -> listener.onAdLoadFailed(this, InMobiAdRequestStatus.noFill()));
    }

    /** Nothing ever loads, so nothing is ready to show. */
    public boolean isReady() {
        return false;
    }

    public void show() {
        listener.onAdDisplayFailed(this);
    }
}
