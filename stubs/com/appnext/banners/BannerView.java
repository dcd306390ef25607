/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.banners;

import android.content.Context;
import android.widget.FrameLayout;

import com.appnext.core.AppnextError;

public class BannerView extends FrameLayout {
    private String placementId;
    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        AppnextError.noAds(placementId, () -> {
            if (listener != null) listener.onError(new AppnextError(AppnextError.NO_ADS));
        });
    }

    public void destroy() {
        listener = null;
    }
}
