/*
 * Keeps one process-wide InMobi interstitial that is loaded lazily and shown on demand. Both init
 * and show lead into loadAd, which builds a new interstitial when none exists or the last
 * successful load is over an hour old, then starts a load. The listener marks the ad as loaded and
 * stamps lastLoadTime on success, and clears the flag on failure. After a dismissal it posts a
 * reload to the main thread. Nothing loads or shows until
 * LauncherApplication.hasInMobiInititalized is true.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;

public class InMobiManager {
    static final InMobiManager _inmobi = new InMobiManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private InMobiInterstitial inMobiInterstitial;
    private boolean isInMobiLoaded = false;
    private long lastLoadTime = 0;

    private InMobiManager() {
    }

    public static InMobiManager instance() {
        return _inmobi;
    }

    /**
     * Skips reloading only when an interstitial exists, is marked loaded and was loaded less than
     * an hour ago (60 * 60_000 = 3,600,000 ms); otherwise it loads using the application context.
     */
    public void init(Activity activity) {
        if (null != inMobiInterstitial && isInMobiLoaded && System.currentTimeMillis() - lastLoadTime < 60 * 60_000L)
            return;
        loadAd(activity.getApplicationContext());
    }

    private void runOnUiThread(Runnable runnable) {
        main.post(runnable);
    }

    private void loadAd(Context context) {
        if (!LauncherApplication.hasInMobiInititalized) return;
        // At exactly 3,600,000 ms, init's strict less-than sends it here, but this strict
        // greater-than keeps the existing interstitial and only calls load again.
        if (null == inMobiInterstitial || System.currentTimeMillis() - lastLoadTime > 60 * 60_000L) {
            inMobiInterstitial = new InMobiInterstitial(context, BuildConfig.PLACEMENT_ID, new InterstitialAdEventListener() {
                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial, AdMetaInfo adMetaInfo) {
                    super.onAdLoadSucceeded(inMobiInterstitial, adMetaInfo);
                    isInMobiLoaded = true;
                    lastLoadTime = System.currentTimeMillis();
                }

                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus status) {
                    super.onAdLoadFailed(inMobiInterstitial, status);
                    isInMobiLoaded = false;
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                    super.onAdDisplayFailed(inMobiInterstitial);
                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    super.onAdDismissed(inMobiInterstitial);
                    // The flag reset and reload go through the main-looper handler, so they run on
                    // the main thread rather than in the callback's own call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isInMobiLoaded = false;
                            inMobiInterstitial.load();
                        }
                    });
                }
            });
        }
        inMobiInterstitial.load();
    }

    public boolean show(Activity activity) {
        if (!LauncherApplication.hasInMobiInititalized) return false;
        // A missing, unloaded or stale ad starts a load and returns false, so a later call can
        // succeed once onAdLoadSucceeded has run.
        if (null == inMobiInterstitial || !isInMobiLoaded || System.currentTimeMillis() - lastLoadTime > 60 * 60_000L) {
            loadAd(activity.getApplicationContext());
            return false;
        }
        // Even a loaded, fresh ad is shown only if the SDK reports it ready; otherwise the method
        // returns false without reloading.
        if (isInMobiLoaded && null != inMobiInterstitial && inMobiInterstitial.isReady()) {
            inMobiInterstitial.show();
            return true;
        }
        return false;
    }
}
