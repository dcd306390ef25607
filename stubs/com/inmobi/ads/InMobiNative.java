/*
 * Stand-in for the InMobi ads SDK, which no registry serves at the API the app calls: only the
 * members the app calls. No ads are fetched; every load ends in its failure callback, so the
 * app's fallbacks run.
 */
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;

public class InMobiNative {
    private final long placementId;
    private NativeAdEventListener listener;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load(Context context) {
        InMobiAdRequestStatus.noFill(placementId, () -> {
            if (listener != null) listener.onAdLoadFailed(this, InMobiAdRequestStatus.noFill());
        });
    }

    /** Nothing ever loads: no ad is ready and it has no content. */
    public boolean isReady() {
        return false;
    }

    public float getAdRating() {
        return 0;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdDescription() {
        return null;
    }

    public String getAdCtaText() {
        return null;
    }

    public String getAdIconUrl() {
        return null;
    }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        return null;
    }

    public void reportAdClickAndOpenLandingPage() {
    }

    public void destroy() {
        listener = null;
    }
}
