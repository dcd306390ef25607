/*
 * Shows the result of a memory clean on the launcher. It either plays a ripple with a toast, or
 * fades in a result panel that can hold a rate prompt or a native ad from Appnext or InMobi and
 * then fades it out. Clean and rate counts live in the "_clean_pref" preferences, and
 * onCleanCompleted records each clean and decides whether a rate prompt is due. All state is
 * static: startTime is the shared clock the ad callbacks measure their hide delays from. _nativeAd
 * and _inMobiNativeAd hold the ad on screen until releaseAd destroys it, called directly or
 * through mRunnableClean on mHandler.
 */
package com.welrovan.smart.android.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.bumptech.glide.Glide;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.blur.RippleLayout;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CleanWizard {

    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that first
     * initialises this class, and the delayed releaseAd calls run on that thread.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Counts one answer to the rate prompt and stamps its time: true adds to rate_count_yes and
     * rate_yes_time, false to rate_count_no and rate_no_time. These four keys feed canShowRate.
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    public static void onRateUpdate(Context context, boolean rate) {
        SharedPreferences sharedPref = context.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        if (rate) {
            long countYes = sharedPref.getLong("rate_count_yes", 0);
            edit.putLong("rate_count_yes", countYes + 1).putLong("rate_yes_time", System.currentTimeMillis()).apply();
        } else {
            long countNo = sharedPref.getLong("rate_count_no", 0);
            edit.putLong("rate_count_no", countNo + 1).putLong("rate_no_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Decides from the answer history whether enough time has passed since the latest answer of
     * either kind, and returns true as soon as any check passes. Example: two "no" and one "yes"
     * give waits of 4 h (2 × 2 h), 5 h (1 × 5 h) and 3 h (3 answers × 1 h). At 3.5 h after the
     * last answer the first two fail but the last passes. With no answers all counts and times are
     * 0, so now - 0 > 0 and it returns true.
     */
    private static boolean canShowRate(SharedPreferences sharedPref) {
        long countYes = sharedPref.getLong("rate_count_yes", 0);
        long countNo = sharedPref.getLong("rate_count_no", 0);

        long timeYes = sharedPref.getLong("rate_yes_time", 0);
        long timeNo = sharedPref.getLong("rate_no_time", 0);

        long totalCount = countYes + countNo;
        long lastTime = Math.max(timeYes, timeNo);

        long now = System.currentTimeMillis();

        // Check Time No
        if (countNo > 0 && now - lastTime > countNo * 7200000L) { // Every 2 hours per "no"
            return true;
        }

        // Check Time Yes
        if (countYes > 0 && now - lastTime > countYes * 18000000L) { // Every 5 hour
            return true;
        }

        // Others Time
        return (now - lastTime) > totalCount * 3600000L; // Every count hour
    }

    /**
     * Records one clean of size clean. It bumps clean_count, adds to clean_memory_total, and saves
     * the size and time under keys numbered by the new count, so the first clean uses
     * clean_memory_index_1 and time_clean_1. Returns true only when checkRate is set and a rate
     * prompt is due, and the write happens either way.
     */
    public static boolean onCleanCompleted(Context context, long clean, boolean checkRate) {
        SharedPreferences sharedPref = context.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        long count = sharedPref.getLong("clean_count", 0);
        long totalClean = sharedPref.getLong("clean_memory_total", 0);
        // With no prompt ever shown this is 0, so the 5-hour check passes at once.
        long lastTime = sharedPref.getLong("last_time", 0);

        count = count + 1;

        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putLong("clean_memory_total", totalClean + clean)
                .putLong("clean_memory_index_" + count, clean) // Save memory
                .putLong("time_clean_" + count, System.currentTimeMillis())
                .putLong("clean_count", count);
        edit.apply();

        if (checkRate) {
            long now = System.currentTimeMillis();
            // A prompt needs a clean above 150, more than 5 hours (18,000,000 ms) since last_time,
            // and canShowRate to agree. last_time is written when a rate prompt shows (getRateView,
            // DialogUtils.showRateDialog).
            if (clean > 150 && now - lastTime > 18000000L && canShowRate(sharedPref)) // Every 5 hour last_time
                return true;
        }
        return false;
    }

    /**
     * Plays the ripple from view and then a top toast with msg and the done icon. Unlike
     * showBoostResult it shows no panel and sets no timers. The toast goes through CustomToast,
     * which cancels any toast it showed before.
     */
    public static void showBoostRipple(Launcher launcher, String msg, View view) {

        // This is Cool, show first
        RippleLayout rippleLayout = launcher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();
        rippleLayout.showRipple(view);

        // Show Toast
        new CustomToast.Builder(launcher).setMessage(msg)
                .setIcon(R.drawable.ic_cleaner_done)
                .setTop().show();
    }

    /**
     * Shared clock for the ad hide timers. The loaders subtract it from the callback time, so the
     * panel hides on a schedule counted from the request, not from when the ad arrived.
     */
    static long startTime = System.currentTimeMillis();

    /**
     * Puts msg in the booster_result panel, fades it in and picks one of three modes. With no ads
     * (network down, ads off, or below Lollipop) the panel fades out on its own. In rate mode it
     * holds the prompt from getRateView. Otherwise an ad is requested and the loaders decide when
     * hidePanel runs. The ripple from v plays once the fade-in ends.
     */
    public static void showBoostResult(Launcher launcher, String msg, boolean rate, View v) {
        // Show Ad
        View booster_result = launcher.findViewById(R.id.booster_result);
        // The second argument is the fallback used when the theme has no booster_result_text
        // colour.
        final int color = ThemeHelper.get().getTheme().getColor("booster_result_text", -13616960);
        TextView boost_result = booster_result.findViewById(R.id.boost_result);
        FrameLayout booster_result_extra = booster_result.findViewById(R.id.booster_result_extra);

        boost_result.setTextColor(color);
        boost_result.setText(msg);

        // The text is refreshed first, so a second call while the panel is up only updates msg;
        // returning here keeps the running animations and ad from being built again.
        if (booster_result.getVisibility() == View.VISIBLE) return;

        View booster_result_cancel = booster_result.findViewById(R.id.booster_result_cancel);
        booster_result_cancel.setVisibility(View.GONE);
        // Clears any rate view or ad left in the reused panel from a previous show.
        booster_result_extra.removeAllViews();
        booster_result.setVisibility(View.VISIBLE);

        final RippleLayout rippleLayout = launcher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();

        // Starting at 0 matches showResult's first value, so nothing shows at full opacity before
        // the first animation frame.
        booster_result.setAlpha(0f);
        final AnimatorSet animationSet = new AnimatorSet();
        final Animator showResult = ObjectAnimator.ofFloat(booster_result, "alpha", 0f, 1f);
        showResult.setDuration(1000);
        showResult.setInterpolator(new AccelerateDecelerateInterpolator());
        // The ripple waits for the fade-in to finish, one second after the set starts.
        showResult.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rippleLayout.setVisibility(View.VISIBLE);
                rippleLayout.showRipple(v);
            }
        });

        // hideResult runs inside the set. hidePanel runs on its own and is started by the buttons or
        // the ad callbacks to hide the panel early or on a timer.
        final Animator hideResult = ObjectAnimator.ofFloat(booster_result, "alpha", 1f, 0f);
        hideResult.setDuration(1000);
        hideResult.setInterpolator(new DecelerateInterpolator());
        hideResult.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                booster_result.setVisibility(View.GONE);
            }
        });

        final Animator hidePanel = ObjectAnimator.ofFloat(booster_result, "alpha", 1f, 0f);
        hidePanel.setDuration(1000);
        hidePanel.setInterpolator(new DecelerateInterpolator());
        hidePanel.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                booster_result.setVisibility(View.GONE);
            }
        });

        // No-ad timing is a 1 s fade-in, a 3 s hold and a 1 s fade-out, so the panel is set to
        // GONE about 5 s after the start.
        if (!Utilities.isNetworkAvailable(launcher) || !LauncherApplication.LAUNCHER_SHOW_ADS() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // No Ads
            hideResult.setStartDelay(3000);

            booster_result_extra.setVisibility(View.GONE);
            booster_result_cancel.setVisibility(View.GONE);

            animationSet.playSequentially(showResult, hideResult);
            animationSet.start();
            return;
        }

        // Starting at alpha 0 keeps the prompt or ad hidden until showExtra runs after the result
        // text.
        booster_result_extra.setVisibility(View.VISIBLE);
        booster_result_extra.setAlpha(0f);
        Animator showExtra = ObjectAnimator.ofFloat(booster_result_extra, "alpha", 0f, 1f);
        showExtra.setDuration(1000);
        showExtra.setInterpolator(new AccelerateDecelerateInterpolator());

        // Create Ad
        if (rate) {
            // Rate timing is a 1 s fade-in, a 1 s prompt fade-in, a 5 s hold and a 1 s fade-out,
            // so an unanswered prompt is gone after about 8 s. The buttons in getRateView cut this
            // short.
            booster_result_cancel.setVisibility(View.VISIBLE);
            hideResult.setStartDelay(5000);
            animationSet.playSequentially(showResult, showExtra, hideResult);

            getRateView(launcher, booster_result_extra, hidePanel, animationSet);
        } else {
            // The loaders overwrite this delay with their own, measured from startTime, before
            // starting hidePanel.
            hidePanel.setStartDelay(5000);
            // In ad mode the set only fades things in. Hiding is left to hidePanel, which the ad
            // loaders start.
            animationSet.playSequentially(showResult, showExtra);

            // Sets the clock the ad callbacks measure from; loadAdnShowInMobi sets it again when
            // it runs.
            startTime = System.currentTimeMillis();
            Random random = new Random();
            // nextInt(4) returns 0 to 3, so Appnext gets one of four values, about a quarter of
            // the time, and InMobi the rest.
            if (random.nextInt(4) == 1) {
                loadAdnShowAppnext(launcher, booster_result_extra, booster_result_cancel, hidePanel, animationSet);
            } else {
                loadAdnShowInMobi(launcher, booster_result_extra, booster_result_cancel, hidePanel, animationSet);
            }
        }

        // Start Animator
        animationSet.start();
        // Cancelling the set stops any fade still running so it cannot run alongside hidePanel,
        // which then fades the panel out after 10 ms. In rate mode, closing counts as a "no".
        booster_result_cancel.setOnClickListener(view -> {

            // Save
            animationSet.cancel();
            hidePanel.setStartDelay(10);
            hidePanel.start();

            // Drops any release timed by an ad loader and replaces it with one that runs as soon
            // as the handler's thread is free.
            mHandler.removeCallbacks(mRunnableClean);
            mHandler.post(mRunnableClean);

            if (rate) onRateUpdate(launcher, false); // Rate No
        });
    }

    /**
     * Puts the rate prompt into the extra area and stamps last_time, which starts the 5-hour wait
     * checked by onCleanCompleted. Both buttons cancel the running set and start hidePanel, so the
     * panel fades out at once instead of waiting for hideResult. "Rate" opens this app's store
     * page and records a yes; "later" records a no.
     */
    private static void getRateView(Launcher launcher, FrameLayout booster_result_extra, Animator hidePanel, AnimatorSet animationSet) {

        SharedPreferences sharedPref = launcher.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        sharedPref.edit().putLong("last_time", System.currentTimeMillis()).apply();

        booster_result_extra.removeAllViews();
        View adView = launcher.getLayoutInflater().inflate(R.layout.layout_boost_rate, booster_result_extra, false);
        // Rate Native
        adView.findViewById(R.id.btn_boost_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animationSet.cancel();
                hidePanel.setStartDelay(10);
                hidePanel.start();
                ThemeUtils.openMarketPackage(launcher, launcher.getPackageName());

                onRateUpdate(launcher, true); // Rate Yes
            }
        });
        // Rate Later
        adView.findViewById(R.id.btn_boost_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animationSet.cancel();
                hidePanel.setStartDelay(10);
                hidePanel.start();
                onRateUpdate(launcher, false); // Rate No
            }
        });
        booster_result_extra.addView(adView);
    }

    /**
     * One shared Runnable, so removeCallbacks in the cancel button and the ad loaders finds and
     * drops the release posted earlier.
     */
    private static final Runnable mRunnableClean = CleanWizard::releaseAd;

    /**
     * Destroys whichever cached ads exist and clears the fields; with both fields null it does
     * nothing, so repeated calls are harmless.
     */
    public static void releaseAd() {
        if (_nativeAd != null) {
            _nativeAd.destroy();
            _nativeAd = null;
        }

        if (_inMobiNativeAd != null) {
            _inMobiNativeAd.destroy();
            _inMobiNativeAd = null;
        }
    }

    /**
     * Shows an InMobi ad in parent with no cancel view, hide animator or set. With hidePanel null
     * no timers run, and on load failure it falls back to Appnext on Lollipop and above.
     */
    public static void loadAdnShow(Launcher launcher, FrameLayout parent) {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        loadAdnShowInMobi(launcher, parent, null, null, null);
    }

    /**
     * The ad currently shown by each network, kept so the next render or releaseAd can destroy it.
     */
    private static NativeAd _nativeAd;
    private static InMobiNative _inMobiNativeAd;

    /**
     * Here hidePanel is the caller's hide animator. Whether it is null picks the placement and
     * turns the hide timers on or off.
     */
    private static void loadAdnShowAppnext(Launcher launcher, FrameLayout parent, View cancel, Animator hidePanel, AnimatorSet anim) {
        NativeAd nativeAd = new NativeAd(launcher, hidePanel == null ? "YOUR_APPNEXT_PLACEMENT_ID_DEFAULT" : "YOUR_APPNEXT_PLACEMENT_ID_BOOST");
        nativeAd.setPrivacyPolicyColor(0);
        nativeAd.setPrivacyPolicyPosition(1);
        nativeAd.setAdListener(new NativeAdListener() {

            @Override
            public void onAdLoaded(NativeAd nativeAd, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(nativeAd, creativeType);
                if (cancel != null) cancel.setVisibility(View.VISIBLE);
                getAppnextAdView(launcher, parent, nativeAd);

                // Auto Timer
                if (hidePanel != null) {
                    // Hides about 10 s after startTime whatever the load took. For example, an ad
                    // arriving 2,500 ms after the request gets a 7,500 ms delay, and releaseAd is
                    // scheduled for the same moment, as the fade starts.
                    long delay = System.currentTimeMillis() - startTime;
                    hidePanel.setStartDelay(10000 - delay);
                    hidePanel.start();
                    mHandler.removeCallbacks(mRunnableClean);
                    mHandler.postDelayed(mRunnableClean, 10000 - delay);
                }
            }

            @Override
            public void onError(NativeAd nativeAd, AppnextError appnextError) {
                super.onError(nativeAd, appnextError);
                Log.e("AppNext", "onError-" + appnextError.getErrorMessage());
                // The failed ad was never stored, so this clears any earlier ad still held.
                releaseAd();

                // Auto Hide
                if (cancel != null) cancel.setVisibility(View.VISIBLE);
                if (hidePanel != null) {
                    // Hides about 4 s after startTime, at least 10 ms out. An error after 1,500 ms
                    // gives 2,500 ms; one after 5,000 ms gives -1,000, which is raised to 10.
                    long delay = 4000 - (System.currentTimeMillis() - startTime);
                    delay = Math.max(delay, 10);
                    hidePanel.setStartDelay(delay);
                    hidePanel.start();
                }
            }
        });
        // Asks for static creatives only, for both caching and display.
        nativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.STATIC_ONLY));
    }

    public static void loadAdnShowInMobi(Launcher launcher, FrameLayout parent, View cancel, Animator hidePanel, AnimatorSet anim) {
        // Reset here as well, because loadAdnShow reaches this method without going through
        // showBoostResult.
        startTime = System.currentTimeMillis();
        new InMobiNative(launcher, BuildConfig.PLACEMENT_ID_NATIVE, new NativeAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative, AdMetaInfo adMetaInfo) {
                super.onAdLoadSucceeded(inMobiNative, adMetaInfo);
                if (cancel != null) cancel.setVisibility(View.VISIBLE);
                getInMobiAdView(launcher, parent, inMobiNative);

                // Auto Timer
                if (hidePanel != null) {
                    long delay = System.currentTimeMillis() - startTime;
                    hidePanel.setStartDelay(10000 - delay);
                    hidePanel.start();
                    mHandler.removeCallbacks(mRunnableClean);
                    mHandler.postDelayed(mRunnableClean, 10000 - delay);
                }
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                // Runs the failure handling on the UI thread, where views and animators must be
                // touched.
                launcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        releaseAd();
                        // Without a hide animator (the loadAdnShow path) it tries Appnext instead,
                        // also without timers; with one it hides the panel. Below Lollipop and
                        // with no animator nothing more happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hidePanel == null) { // Load Appnext
                            loadAdnShowAppnext(launcher, parent, cancel, null, null);
                        } else if (hidePanel != null) {
                            // Auto Hide
                            if (cancel != null) cancel.setVisibility(View.VISIBLE);
                            long delay = 4000 - (System.currentTimeMillis() - startTime);
                            delay = Math.max(delay, 10);
                            // Stops the set first so it does not keep running alongside hidePanel.
                            if (anim != null && anim.isRunning())
                                anim.cancel();
                            hidePanel.setStartDelay(delay);
                            hidePanel.start();
                        }
                    }
                });
            }
        }).load(launcher);

        // Auto Timer
        if (hidePanel != null) {
            // Sets a fallback delay of 14,000 ms minus the time since startTime, at least 10 ms.
            // The load callbacks later set their own delay and start hidePanel again.
            long delay = System.currentTimeMillis() - startTime;
            hidePanel.setStartDelay(Math.max(14000 - delay, 10));
            hidePanel.start();
        }
    }

    /**
     * Renders an InMobi ad into layout and destroys the one shown before. If the new ad is ready,
     * it fills title, body, CTA, rating, icon and a primary view sized to the screen width, then
     * keeps the ad in _inMobiNativeAd for releaseAd. When it is not ready the layout is left empty
     * but visible and the ad is not stored.
     */
    private static void getInMobiAdView(Launcher launcher, FrameLayout layout, final InMobiNative inMobiNative) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);

        if (_inMobiNativeAd != null) {
            _inMobiNativeAd.destroy();
            _inMobiNativeAd = null;
        }

        if (!inMobiNative.isReady()) return; // Ad not ready, nothing to show

        View adView = launcher.getLayoutInflater().inflate(R.layout.layout_inmobi_ad, layout, false);

        layout.addView(adView);

        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        Button nativeAdCTA = adView.findViewById(R.id.native_ad_call_to_action);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);

        // A rating of 0 hides the label but keeps its space, so the layout does not shift.
        float rating = inMobiNative.getAdRating();
        if (rating != 0) {
            nativeAdSocialContext.setText("" + rating);
        } else {
            nativeAdSocialContext.setVisibility(View.INVISIBLE);
        }

        nativeAdTitle.setText(inMobiNative.getAdTitle());
        nativeAdBody.setText(inMobiNative.getAdDescription());
        nativeAdCTA.setText(inMobiNative.getAdCtaText());

        FrameLayout nativeAdContent = adView.findViewById(R.id.adContent);
        DisplayMetrics metrics = new DisplayMetrics();
        launcher.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The primary view is requested at the full screen width in pixels; a null result leaves
        // adContent empty.
        View primaryView = inMobiNative.getPrimaryViewOfWidth(launcher, nativeAdContent, layout, metrics.widthPixels);

        if (primaryView != null) {
            nativeAdContent.addView(primaryView);
        }

        // Download and assign the ad icon image to the icon view
        Glide.with(launcher).load(inMobiNative.getAdIconUrl()).into(nativeAdIcon);

        // Report the ad click and open the landing page when the CTA button is clicked
        nativeAdCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inMobiNative.reportAdClickAndOpenLandingPage();
            }
        });
        _inMobiNativeAd = inMobiNative;
    }

    /**
     * Renders an Appnext ad into layout the same way. The previous Appnext ad is destroyed, the
     * fields are filled, the media view and CTA become the clickable views, and the ad is stored
     * in _nativeAd for releaseAd.
     */
    private static void getAppnextAdView(Launcher launcher, FrameLayout layout, NativeAd ad) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);

        View adView = launcher.getLayoutInflater().inflate(R.layout.layout_appnext_ad, layout, false);

        if (_nativeAd != null) {
            _nativeAd.destroy();
            _nativeAd = null;
        }

        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        Button nativeAdCTA = adView.findViewById(R.id.native_ad_call_to_action);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);

        // The rating arrives as text; "0" after trimming hides the label and keeps its space.
        if (ad.getStoreRating().trim().equals("0")) {
            nativeAdSocialContext.setVisibility(View.INVISIBLE);
        } else {
            nativeAdSocialContext.setText(ad.getStoreRating());
        }

        nativeAdTitle.setText(ad.getAdTitle());
        nativeAdBody.setText(ad.getAdDescription());
        nativeAdCTA.setText(ad.getCTAText()); // Shop Now
        ad.setMediaView(nativeAdMedia);
        ad.downloadAndDisplayImage(launcher, nativeAdIcon, ad.getIconURL());

        List<View> items = new ArrayList<>();
        items.add(nativeAdMedia);
        items.add(nativeAdCTA);

        // adView must be attached before the lookup below, since na_view is searched for inside
        // layout.
        layout.addView(adView);
        ad.registerClickableViews(items);
        ad.setNativeAdView(layout.findViewById(R.id.na_view));
        _nativeAd = ad;
    }
}
