/*
 * Stand-in for the InMobi ads SDK, which no registry serves at the API the app calls: only the
 * members the app calls. No ads are fetched; every load ends in its failure callback, so the
 * app's fallbacks run.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {
    public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
    }
}
