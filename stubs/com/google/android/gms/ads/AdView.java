/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry serves at the API the app
 * calls: only the members the app calls. No ads are fetched; every load ends in its failure
 * callback, so the app's fallbacks run.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        LoadAdError.noFill(adUnitId, () -> {
            if (adListener != null)
                adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
        });
    }

    public void destroy() {
        adListener = null;
    }
}
