/*
 * Runs the theme-browsing screen on top of its collection base class and adds storage-permission
 * gating, ads and a daily theme recommendation. onCreate either calls init at once or shows a
 * permission dialog whose outcome onResume checks. init prepares interstitials, and contentLoaded
 * (held back while an app-open ad is up) loads a banner through a chain of AdMob, then InMobi,
 * then AppNext, where each failure handler clears the container and tries the next. Interstitials
 * are shown on every second activity result, with AdMob first, then the InMobi manager, then
 * AppNext. Static timestamps shared by all instances throttle AdMob requests.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.welrovan.smart.android.theme.ThemesCollectionActivity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.AppOpenManager;
import com.welrovan.smart.android.utils.InMobiManager;
import com.welrovan.smart.android.utils.PermisssionUtils;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class ThemesActivity extends ThemesCollectionActivity {

    protected static final String TAG = "TAG";

    /**
     * Assigned only in init, which has to run before onLoadCompleted reads the recommendation
     * timestamp and package set from it.
     */
    private SharedPreferences mPreferences;

    private BannerView mBannerAppNext;
    private Interstitial interstitialAppNext;
    private InMobiBanner mBannerInMobi;

    private FrameLayout bannerParentLayout;

    /**
     * Static, so the AdMob throttling is shared by every instance in the process and outlives a
     * recreated activity; zero means no success has been recorded yet.
     */
    private static long lastAdMobBannerAdTime, lastAdMobInterstitialAdTime;
    /**
     * A nonzero error time means the last attempt failed, and it switches the check to the
     * 5-minute back-off in place of the 2-minute spacing.
     */
    private static long lastAdMobInterstitialAdTimeError, lastAdMobBannerAdTimeError;
    private AdView mBannerAdmob;
    private InterstitialAd mInterstitialAdMob;
    /**
     * Pre-incremented in maybeShowInterstitialAd, so the first result makes it 2 (show), the
     * second 3 (skip), the third 4 (show).
     */
    private int count = 1;
    private boolean permissionRequested = false;
    /**
     * Starts at 1; onStart asks for an app-open ad only while it is below 2, adShowed(true) lowers
     * it and contentLoaded raises it.
     */
    private int counting = 1;
    private boolean openAdShowing = false;
    /**
     * Once the AdMob interstitial has been dismissed this stays true for the activity's life, so
     * showInterstitials skips AdMob from then on.
     */
    private boolean isAdMobClosed = false;

    /**
     * Raised on each loadBanner call that gets past the ads switch; being static, it keeps
     * counting across instances.
     */
    static int bannerCounter = 0;

    /**
     * Example: after an error at time t this returns false until t+300000 ms; with no error it
     * needs 120000 ms since the last load. With both times zero the difference is the full clock
     * value, so the first call returns true.
     */
    static boolean shouldShowAdMobInterstitial() {
        if (lastAdMobInterstitialAdTimeError > 0)
            return System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 300000; // 5 minutes
        return System.currentTimeMillis() - lastAdMobInterstitialAdTime > 120000; // 2 minutes
    }

    static void setAdMobInterstitialLoaded() {
        // Clearing the error first puts the 2-minute rule back in force, counted from this
        // success.
        lastAdMobInterstitialAdTimeError = 0;
        lastAdMobInterstitialAdTime = System.currentTimeMillis();
    }

    static void setAdMobInterstitialError() {
        // The success time is left as it is, because the nonzero error time takes precedence until
        // the next success clears it.
        lastAdMobInterstitialAdTimeError = System.currentTimeMillis();
    }

    /**
     * Same scheme as the interstitial check, with separate timestamps so a failure of one format
     * does not throttle the other.
     */
    static boolean shouldShowAdMobBanner() {
        if (lastAdMobBannerAdTimeError > 0)
            return System.currentTimeMillis() - lastAdMobBannerAdTimeError > 300000; // 5 minutes
        return System.currentTimeMillis() - lastAdMobBannerAdTime > 120000; // 2 minutes
    }

    static void setAdMobBannerLoaded() {
        lastAdMobBannerAdTime = System.currentTimeMillis();
        lastAdMobBannerAdTimeError = 0;
    }

    static void setAdMobBannerError() {
        lastAdMobBannerAdTimeError = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each return from a started activity counts toward interstitial pacing.
        maybeShowInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        // Ad views are released before the base class tears down; the app-open ad is dismissed
        // only when the application is the launcher's own class.
        destroyAd();
        Application application = getApplication();
        if (application instanceof LauncherApplication)
            ((LauncherApplication) application).dismissOpenAd();
        super.onDestroy();
    }

    private void requestPermission() {
        // onCreate only calls this when shouldAskPermission is true, so this early return leaves
        // nothing skipped there.
        if (!PermisssionUtils.shouldAskPermission())
            return;
        // Not cancelable, so the user must pick: Continue starts the request, and Not now finishes
        // the activity without init.
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_title_other)
                .setCancelable(false)
                .setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    // The flag is set only when onWallpaperPermission returns true, so onResume
                    // re-checks the grant once the system prompt returns.
                    if (PermisssionUtils.onWallpaperPermission(this))
                        permissionRequested = true;
                }).setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish())
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionRequested) {
            // Cleared first so the re-check runs once: a granted permission leads to init,
            // anything else finishes the screen.
            permissionRequested = false;
            if (ContextCompat.checkSelfPermission(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions must hold for the dialog; in every other case init runs straight away.
        if (PermisssionUtils.shouldAskPermission() && ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            init();
        }
    }

    @Override
    protected void init() {
        super.init();
        // The "_theme" file keeps the last recommendation time and the set of already recommended
        // packages.
        mPreferences = getApplicationContext().getSharedPreferences("_theme", Context.MODE_PRIVATE);
        ThemeNotificationReceiver.initNotification(this, 0);
        // loadBanner and its fallbacks use this container without a null check, so they depend on
        // init having run.
        bannerParentLayout = (FrameLayout) findViewById(R.id.ad_parent);
        loadInterstitials();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When launched with the "from_theme" extra, no app-open ad is requested; onLoadCompleted
        // also skips the recommendation for such launches.
        if (getIntent().hasExtra("from_theme")) return;
        // bannerParentLayout is still null before init, so no app-open ad is requested while the
        // permission is pending.
        if (bannerParentLayout != null && counting < 2) {
            Application application = getApplication();
            if (!(application instanceof LauncherApplication)) return;
            ((LauncherApplication) application).showOpenAd(new AppOpenManager.OnAdDismissListener() {
                @Override
                public void onAdDismissed() {
                    // The dismissal re-enters contentLoaded, which by then passes the counting
                    // gate and loads the banner.
                    contentLoaded();
                }

                @Override
                public void adShowed(boolean shown) {
                    // Example: a shown ad drops counting from 1 to 0, so the base class's first
                    // contentLoaded (to 1) is held back and the one after dismissal (to 2)
                    // proceeds.
                    openAdShowing = shown;
                    if (shown)
                        counting--;
                }

                @Override
                public Activity getActivity() {
                    return ThemesActivity.this;
                }
            });
        }
    }

    @Override
    protected void contentLoaded() {
        counting++;
        // Banner loading waits only while an app-open ad is on screen; with no ad shown, the first
        // call already reaches 2.
        if (openAdShowing && counting < 2)
            return;
        super.contentLoaded();
        loadBanner();
    }

    private void maybeShowInterstitialAd() {
        // Only every second call tries, and only with a network connection.
        if (++count % 2 == 0) {
            if (Utilities.isNetworkAvailable(this)) {
                // When nothing could be shown, a fresh AppNext load is requested so a later call
                // has an ad ready.
                if (!showInterstitials()) loadAppNextInterstitials();
            }
        }
    }

    private void loadBanner() {
        // Cleared before the ads switch is read, so with ads off the container ends up empty.
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        bannerCounter++;
        // AdMob is tried only when enabled and outside its throttle window; otherwise InMobi is
        // loaded directly.
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(this);
                // The 2 dp padding is also subtracted from the width in getAdSize, so the adaptive
                // banner fits inside the green frame.
                int pad = dpToPx(2);
                AdSize adSize = getAdSize(pad);
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");

                bannerParentLayout.setPadding(pad, pad, pad, pad);
                bannerParentLayout.setBackgroundColor(Color.GREEN);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

                mBannerAdmob.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        ThemesActivity.setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        ThemesActivity.setAdMobBannerError();
                        // Failure callbacks hop to the UI thread before touching views, then fall
                        // back to InMobi with the AdMob view destroyed and dropped.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) mBannerAdmob.destroy();
                            mBannerAdmob = null;
                            loadInMobiBanner();
                        });
                    }
                });

                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                mBannerAdmob.loadAd(adRequest);
                // Returning keeps InMobi from loading alongside AdMob; an exception while building
                // the view falls through to InMobi instead.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadInMobiBanner();
    }

    private void loadInMobiBanner() {
        bannerParentLayout.removeAllViews();
        // The full-width banner goes without the green frame of an earlier AdMob attempt.
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        mBannerInMobi = new InMobiBanner(ThemesActivity.this, BuildConfig.PLACEMENT_ID_BANNER);
        mBannerInMobi.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status) {
                super.onAdLoadFailed(inMobiBanner, status);
                runOnUiThread(() -> {
                    bannerParentLayout.removeAllViews();
                    if (mBannerInMobi != null) mBannerInMobi.destroy();
                    mBannerInMobi = null;
                    // AppNext is the next fallback only on API 21 and above; on older devices the
                    // container stays empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        loadAppNextBanner();
                });
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The scale is screen width over 320, so the banner spans the width at a 320:50 ratio.
        // Example: 1080 px gives 3.375, so width 1080 and height (int) 168.75 = 168.
        float density = outMetrics.widthPixels / (float) 320;
        int width = (int) (320 * density);
        int height = (int) (50 * density);
        mBannerInMobi.setBannerSize(width, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        bannerParentLayout.addView(mBannerInMobi, params);
        mBannerInMobi.load();
    }

    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();
        // Checked again because this runs from the InMobi failure handler.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        mBannerAppNext = new BannerView(this);
        mBannerAppNext.setPlacementId("YOUR_APPNEXT_BANNER_PLACEMENT_ID");
        mBannerAppNext.setBannerSize(BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                // AppNext is the last link in the chain, so an error here just empties the
                // container.
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
            }
        });
        mBannerAppNext.loadAd(new BannerAdRequest());
        // Zero dp converts to zero pixels, removing any padding an earlier AdMob attempt left.
        int pad = dpToPx(0);
        bannerParentLayout.setPadding(pad, pad, pad, pad);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        bannerParentLayout.addView(mBannerAppNext, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    private void loadInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobInterstitial()) {
            InterstitialAd.load(ThemesActivity.this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    // The loaded ad is stored for showInterstitials, and its callback is attached
                    // before the throttle time is recorded.
                    ThemesActivity.this.mInterstitialAdMob = interstitialAd;
                    mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // After dismissal the other networks are prepared unless the activity
                            // is finishing, and the used ad is dropped.
                            isAdMobClosed = true;
                            runOnUiThread(() -> {
                                if (!isFinishing())
                                    loadOtherInterstitial();
                            });
                            mInterstitialAdMob = null;
                        }
                    });
                    ThemesActivity.setAdMobInterstitialLoaded();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // A failure starts the error back-off and prepares the other networks unless
                    // the activity is finishing.
                    setAdMobInterstitialError();
                    runOnUiThread(() -> {
                        if (!isFinishing())
                            loadOtherInterstitial();
                    });
                }
            });
        } else {
            // Reached when AdMob is disabled or still throttled.
            loadOtherInterstitial();
        }
    }

    private void loadOtherInterstitial() {
        // InMobi is initialised through its manager; AppNext needs API 21 and reloads itself on
        // close so an ad is ready for the next show.
        InMobiManager.instance().init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interstitialAppNext = new Interstitial(ThemesActivity.this, "YOUR_APPNEXT_INTERSTITIAL_PLACEMENT_ID");
            interstitialAppNext.setOnAdClosedCallback(() -> interstitialAppNext.loadAd());
            interstitialAppNext.setOrientation("portrait");
            interstitialAppNext.setBackButtonCanClose(true);
            interstitialAppNext.loadAd();
        }
    }

    private void loadAppNextInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        // Reloads only an existing AppNext instance that has no ad ready; before
        // loadOtherInterstitial has created one, nothing happens.
        if (interstitialAppNext != null && !interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.loadAd();
        }
    }

    private boolean showInterstitials() {
        // Priority is an unclosed AdMob ad, then whatever the InMobi manager can show, then a
        // loaded AdMob-free AppNext ad; the first success returns true.
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(ThemesActivity.this);
            return true;
        } else if (InMobiManager.instance().show(this)) {
            return true;
        }
        if (interstitialAppNext != null && interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.showAd();
            return true;
        }
        Log.i("TAG", "Unable to show interstitial ad content, InterstitialAd instance is null.");
        return false;
    }

    private void destroyAd() {
        // Each ad object is destroyed only if it was created, since the fallback chain may never
        // have reached it.
        if (mBannerInMobi != null)
            mBannerInMobi.destroy();
        if (interstitialAppNext != null)
            interstitialAppNext.destroy();
        if (mBannerAdmob != null)
            mBannerAdmob.destroy();
        if (mBannerAppNext != null)
            mBannerAppNext.destroy();
    }

    private com.google.android.gms.ads.AdSize getAdSize(int pad) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Width in dp after the padding on both sides; example: 1080 px at density 3 with a 6 px
        // pad gives (1080 - 12) / 3 = 356.
        int adWidth = (int) ((outMetrics.widthPixels - pad * 2) / outMetrics.density);
        return com.google.android.gms.ads.AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(ThemesActivity.this, adWidth);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Example: 2 dp at density 2.75 is 5.5, which rounds to 6 px.
        return Math.round((float) dp * density);
    }

    /**
     * Makes the status-bar styling in onLoadCompleted run once per instance.
     */
    boolean set = false;

    @Override
    protected void onLoadCompleted(boolean error) {
        // On API 23 and above the status bar gets dark icons over a light gray background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !set) {
            set = true;
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(0xFFF0F0F0);
        }

        if (!getIntent().hasExtra("from_theme") && !isDestroyed() && !isFinishing()) {
            long time = mPreferences.getLong("time_theme_dialog", 0);
            // The first load only stores the time, so the earliest dialog comes at least a day
            // later.
            if (time == 0) {
                mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply();
            } else if (System.currentTimeMillis() - time > DateUtils.DAY_IN_MILLIS && Utilities.isNetworkAvailable(this)) {
                // The packages already recommended are handed to getRecommendTheme, and the list
                // is also updated locally when a new one is shown.
                List<String> packages = new ArrayList<>(mPreferences.getStringSet("packages_recommeded", new TreeSet<>()));
                ThemeUtils.get().getRecommendTheme(getApplicationContext(), packages, themePojo -> {
                    // Only a theme that is not installed triggers the dialog; its package is added
                    // and the time is reset, so the next offer waits another day. Otherwise the
                    // time is kept and the next load tries again.
                    if (!themePojo.isInstalled()) {
                        packages.add(themePojo.getPackageName());
                        DialogUtils.showNewThemeDialog(ThemesActivity.this, themePojo, themePojo.getUrlIcon(), themePojo.getUrlPromo());
                        mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis())
                                .putStringSet("packages_recommeded", new HashSet<>(packages)).apply();
                    }
                });
            }
        }
    }
}
