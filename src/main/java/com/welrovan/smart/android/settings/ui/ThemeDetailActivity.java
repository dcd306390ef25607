/*
 * Shows the details of one theme and, once the base class reports the theme loaded, fills an ad
 * slot. The theme comes from the launching intent or, by default, from
 * LocalThemeManager.getMyTheme, and its name becomes the screen title. Ads load only when
 * LauncherApplication.LAUNCHER_SHOW_ADS allows. An InMobi banner sized to the screen width is
 * tried first; if it fails, an Appnext banner takes its place on Lollipop and later. onDestroy
 * releases whichever banner is still held.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class ThemeDetailActivity extends BaseThemeDetailActivity {

    /**
     * Container shared by both banner types. Each load clears it first, so at most one banner is
     * attached at a time.
     */
    private FrameLayout adParent;
    private InMobiBanner bannerAd;


    private BannerView appNextBanner;
    boolean set = false;

    @Override
    protected void finishOnDelete() {
        finish();
    }

    @Override
    protected void onLoaded(AppModel appModel) {
        loadBanner();
    }

    /**
     * The source is chosen in order: a THEME string extra is parsed into a ThemePojo, otherwise a
     * theme_package extra is looked up by package, otherwise the local theme is used. Any failure,
     * including a null lookup result reaching getName, returns null instead of throwing.
     */
    @Override
    protected ThemePojo getThemeModel() {
        try {
            ThemePojo theme;
            if (getIntent().hasExtra("THEME")) {
                theme = new ThemePojo(getIntent().getStringExtra("THEME"));
            } else if (getIntent().hasExtra("theme_package")) {
                theme = ThemeUtils.get().getThemeByPackage(getApplicationContext(), getIntent().getStringExtra("theme_package"));
            } else {
                theme = LocalThemeManager.getMyTheme(getApplicationContext());
            }
            ((TextView) findViewById(R.id.title_detail)).setText(theme.getName());
            return theme;
        } catch (Exception e) {
            return null;
        }
    }


    private void loadBanner() {
        adParent = (FrameLayout) findViewById(R.id.ad_parent);
        adParent.removeAllViews();
        // With ads switched off, the container stays empty after the clear above.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS())
            return;
        loadInMobiBanner();
    }


    @Override
    protected void onDestroy() {
        // Either banner may be the live one, so both are checked before release.
        if (bannerAd != null)
            bannerAd.destroy();
        if (appNextBanner != null)
            appNextBanner.destroy();
        appNextBanner = null;
        super.onDestroy();
    }

    private void loadInMobiBanner() {
        adParent.removeAllViews();

        bannerAd = new InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER);
        bannerAd.setListener(new BannerAdEventListener() {

            @Override
            public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
                super.onAdLoadFailed(banner, status);
                Log.e("BANNER", status.getStatusCode() + " onAdLoadFailed " + status.getMessage());
                // View changes are posted with runOnUiThread. The failed banner is destroyed and
                // nulled so onDestroy does not destroy it again, and then Appnext is tried only on
                // API 21 and up.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adParent.removeAllViews();
                        if (bannerAd != null)
                            bannerAd.destroy();
                        bannerAd = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            loadAppNextBanner();
                    }
                });
            }
        });
        /* Get default display. */
        Display display = getWindowManager().getDefaultDisplay();
        /* getMetrics fills in the display metrics of the current device. */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The banner fills the screen width at a 320:50 ratio. Example: a widthPixels of 1080
        // gives a factor of 3.375 and a banner of 1080 by 168 pixels, since 168.75 is truncated.
        float mScreenDensity = displayMetrics.widthPixels / 320f;
        int bannerWidth = (int) (320 * mScreenDensity);
        int bannerHeight = (int) (50 * mScreenDensity);

        bannerAd.setBannerSize(bannerWidth, bannerHeight);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);

        adParent.addView(bannerAd, layoutParams);
        bannerAd.load();
    }

    private void loadAppNextBanner() {
        adParent.removeAllViews();

        appNextBanner = new BannerView(this);
        appNextBanner.setPlacementId("YOUR_APPNEXT_PLACEMENT_ID");
        appNextBanner.setBannerSize(BannerSize.BANNER);
        appNextBanner.setBannerListener(new BannerListener() {

            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                // On error the Appnext banner is destroyed and the slot emptied. No further
                // fallback follows, so the screen is left without an ad.
                runOnUiThread(() -> {
                    if (appNextBanner != null)
                        appNextBanner.destroy();
                    appNextBanner = null;
                    adParent.removeAllViews();
                });
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
            }
        });

        adParent.addView(appNextBanner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        appNextBanner.loadAd(new BannerAdRequest());
    }


}
