/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdLoaded(String bannerId, AppnextAdCreativeType creativeType) {
    }
}
