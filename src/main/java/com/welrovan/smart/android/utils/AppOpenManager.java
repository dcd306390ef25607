package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

/**
 * Loads and shows app open ads.
 */
public class AppOpenManager {
    /**
     * Static, so the showing state and the timers below are shared by every instance of this
     * manager.
     */
    private static boolean isShowingAd = false;

    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Stays zero until the first request. Until then, shouldSkip() checks lastLoadTime instead.
     */
    private static long lastRequestTime = 0;
    /**
     * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
     */
    private static long lastLoadTime = 0;
    private static long lastShowTime = 0;
    /**
     * Counts themes-screen entries since the last shown ad. A shown ad resets it to zero.
     */
    private static int skipCount = 0;

    private final LauncherApplication myApplication;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private Activity currentActivity;

    public AppOpenManager(LauncherApplication myApplication) {
        this.myApplication = myApplication;
    }

    /**
     * Shows or preloads an ad when the current activity is the themes screen.
     */
    public void showOpenAd(OnAdDismissListener dismissListener) {
        currentActivity = dismissListener.getActivity();
        // Only the themes screen triggers ads. Other activities only update currentActivity.
        if (currentActivity instanceof ThemesActivity) {
            skipCount++;
            // True on the first call, since lastShowTime starts at 0.
            if (shouldShow()) {
                showAdIfAvailable(dismissListener);
            } else if (shouldLoad()) {
                fetchAd();
            }
        }
    }

    /**
     * Shows the ad if one isn't already showing, otherwise requests a new one.
     */
    private void showAdIfAvailable(OnAdDismissListener dismissListener) {
        // If the app open ad is already showing or none is available, do not show the ad.
        if (isShowingAd || !isAdAvailable()) {
            Log.d(LOG_TAG, "Can not show ad.");
            fetchAd();
            return;
        }

        Log.d(LOG_TAG, "Will show ad.");
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        AppOpenManager.this.appOpenAd = null;
                        // The listener runs before isShowingAd is cleared, so a show attempt made
                        // from inside it is refused.
                        dismissListener.onAdDismissed();
                        isShowingAd = false;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Zeroing the load time makes isAdAvailable() return false, so this ad is
                        // not offered again.
                        lastLoadTime = 0;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                        lastShowTime = System.currentTimeMillis();
                        // Zeroing the load time marks the shown ad as expired for isAdAvailable().
                        lastLoadTime = 0;
                        dismissListener.adShowed(true);
                        skipCount = 0;
                    }
                };

        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(currentActivity);
    }

    /**
     * Request an ad.
     */
    private void fetchAd() {
        // Have unused ad or requested one recently, no need to fetch another.
        if (isAdAvailable() || shouldSkip()) {
            return;
        }
        // Set before loading, so shouldSkip() blocks further requests for 10 minutes whether this
        // one succeeds or fails.
        lastRequestTime = System.currentTimeMillis();
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        AppOpenManager.this.appOpenAd = ad;
                        lastLoadTime = System.currentTimeMillis();
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        lastLoadTime = 0;
                    }
                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(myApplication, "ca-app-pub-0000000000000000/0000000000", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns whether a loaded ad exists that has not expired yet.
     */
    private boolean isAdAvailable() {
        // An ad loaded more than 3 hours ago (10,800,000 ms) counts as expired.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(3);
    }

    public void hideAd() {
        currentActivity = null;
    }

    private static boolean wasLoadTimeLessThanNHoursAgo(int numHours) {
        return System.currentTimeMillis() - lastLoadTime < numHours * 3600000L;
    }

    private static boolean shouldSkip() {
        // 600,000 ms is 10 minutes. With no request made yet, only a load within the last 10
        // minutes blocks a new request.
        if (lastRequestTime > 0)
            return System.currentTimeMillis() - lastRequestTime < 600_000L;
        return System.currentTimeMillis() - lastLoadTime < 600_000L;
    }

    private static boolean shouldLoad() {
        // Loads if the last load is over 12 minutes old (12 * 60,000 ms). Otherwise it loads if
        // the last show is over 10 minutes old. With neither, it loads from the second themes
        // visit on.
        if (lastLoadTime > 0)
            return System.currentTimeMillis() - lastLoadTime > 12 * 60_000L;
        else if (lastShowTime > 0)
            return System.currentTimeMillis() - lastShowTime > 60 * 10_000L;
        return skipCount > 1;
    }

    private static boolean shouldShow() {
        // Allows at most one ad per 15 minutes (900,000 ms).
        return System.currentTimeMillis() - lastShowTime > 15 * 60_000L;
    }

    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean isAdShowed);

        Activity getActivity();
    }
}
