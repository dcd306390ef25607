/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry serves at the API the app
 * calls: only the members the app calls. No ads are fetched; every load ends in its failure
 * callback, so the app's fallbacks run.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
