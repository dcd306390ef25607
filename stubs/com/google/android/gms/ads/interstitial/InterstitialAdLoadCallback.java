/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry serves at the API the app
 * calls: only the members the app calls. No ads are fetched; every load ends in its failure
 * callback, so the app's fallbacks run.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
