/*
 * Stand-in for the InMobi ads SDK, which no registry serves at the API the app calls: only the
 * members the app calls. No ads are fetched; every load ends in its failure callback, so the
 * app's fallbacks run.
 */
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int width, int height) {
    }

    public void load() {
        InMobiAdRequestStatus.noFill(placementId, () -> {
            if (listener != null) listener.onAdLoadFailed(this, InMobiAdRequestStatus.noFill());
        });
    }

    public void destroy() {
        listener = null;
    }
}
