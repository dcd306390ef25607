/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.appnext.core.AppnextError;

import java.util.List;

public class NativeAd {
    private final String placementId;
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setPrivacyPolicyColor(int color) {
    }

    public void setPrivacyPolicyPosition(int position) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(NativeAdRequest request) {
        AppnextError.noAds(placementId, () -> {
            if (listener != null) listener.onError(this, new AppnextError(AppnextError.NO_ADS));
        });
    }

    /** Nothing ever loads, so the ad has no content. */
    public String getStoreRating() {
        return "0";
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdDescription() {
        return null;
    }

    public String getCTAText() {
        return null;
    }

    public String getIconURL() {
        return null;
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void downloadAndDisplayImage(Context context, ImageView imageView, String url) {
    }

    public void registerClickableViews(List<View> views) {
    }

    public void setNativeAdView(NativeAdView view) {
    }

    public void destroy() {
        listener = null;
    }
}
