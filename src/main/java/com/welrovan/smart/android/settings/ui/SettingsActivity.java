/*
 * Hosts the settings fragments in R.id.content_settings, starting with SettingsFragment, and
 * forwards back presses, activity results and permission results to the child fragments. Banner
 * ads fall through AdMob, then InMobi, then AppNext, each failure callback starting the next
 * network. Interstitials try AdMob first; on failure or after dismissal they fall back to
 * InMobiManager and an AppNext interstitial. An interstitial may show on half of the back presses
 * that return to the main screen and on every second activity result. onDestroy releases whichever
 * banner and AppNext objects were created.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdListener;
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
import com.welrovan.smart.android.utils.InMobiManager;

import java.util.Random;

public class SettingsActivity extends Activity {

	public static String EXTRA_ID = "_EXTRA_RESID";
	protected static final String TAG = "TAG";
	/**
	 * Only ever set to true, so after one AdMob interstitial is dismissed, showInterstitials skips
	 * AdMob for the rest of this activity's life.
	 */
	private boolean isAdMobClosed = false;
	/**
	 * Static, so it keeps counting across activity instances; it grows once per loadBanner that
	 * passes the ads check.
	 */
	static int bannerCounter = 0;
	private InterstitialAd mInterstitialAdMob;
	private InMobiBanner mBannerInMobi = null;
	private Interstitial interstitialAppNext;
	private BannerView mBannerAppNext = null;
	private FrameLayout bannerParentLayout;
	private AdView mBannerAdmob;
    /**
     * Counts activity results that no lock fragment consumed; only every second one tries an
     * interstitial.
     */
    private int count = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()){
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// On recreation the FragmentManager restores fragments itself, and adding again would
		// stack a duplicate main fragment.
		if (savedInstanceState == null) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			SettingsFragment fragment = new SettingsFragment();
			fragmentTransaction.add(R.id.content_settings, fragment, "tag_main");
			fragmentTransaction.commit();
		}


		// Runs on every creation, including recreation after a configuration change.
		loadBanner();
		loadInterstitials();
	}

	@Override
	public void onBackPressed() {
		int count = getFragmentManager().getBackStackEntryCount();
		// One entry means this pop returns to the main screen; nextBoolean gives that return a
		// one-in-two chance of an interstitial.
		if(count == 1){
			setTitle(R.string.title_cmm_setting);
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
			}
			if(new Random().nextBoolean()){
				showInterstitials();
			}
		}
		else if(count > 1){
			// The fragments below the popped one are refreshed before super pops, using a direct
			// onResume call or HiddenAppsFragment.reload.
			Fragment fragment = getFragmentManager().findFragmentByTag("tag_hideapps");
			if(fragment != null){
				fragment.onResume();
			}
			fragment = getFragmentManager().findFragmentByTag("tag_hiddenapps");
			if(fragment instanceof HiddenAppsFragment){
				HiddenAppsFragment h = (HiddenAppsFragment) fragment;
				h.reload();
			}

			fragment = getFragmentManager().findFragmentByTag("tag_search");
			if(fragment != null){
				fragment.onResume();
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LockSettingFragment fragm = getLockSettingsFragment();
		// The lock screen fragment gets first claim on the result; if it consumes it, no ad is
		// tried.
		if (fragm != null && fragm.onActivityResultHandle(requestCode, resultCode, data)) {
			return;
		}

		maybeShowInterstitialAd();
	}

	LockSettingFragment getLockSettingsFragment() {
		return (LockSettingFragment) getFragmentManager().findFragmentByTag("tag_lockscreen");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LockSettingFragment fragm = getLockSettingsFragment();
		if (fragm != null) {
			fragm.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onDestroy() {
		destroyAd();
		super.onDestroy();
	}

	private void maybeShowInterstitialAd() {
		count++;
		// For example, result 1 does nothing; result 2 tries to show an ad, and if none is ready
		// while online, asks AppNext to reload.
		if (count % 2 == 0) {
			if (Utilities.isNetworkAvailable(this) && !showInterstitials()) {
				loadAppNextInterstitials();
			}
		}
	}

	private void loadBanner() {
		bannerParentLayout = findViewById(R.id.ad_parent);
		bannerParentLayout.removeAllViews();
		if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
			return;
		}


		bannerCounter++;
		if (LauncherApplication.SHOW_ADMOB()) {
			// An exception thrown while building the AdMob banner skips the return and drops to
			// the InMobi banner below.
			if (ThemesActivity.shouldShowAdMobBanner()) {
				try {
					mBannerAdmob = new AdView(this);
					// A 2dp frame, e.g. 6px at density 3, is also subtracted from both sides in
					// getAdSize.
					int padding = dpToPx(2);
					AdSize adSize = getAdSize(padding);
					mBannerAdmob.setAdSize(adSize);
					mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");

					// Set the ad view container size.
					bannerParentLayout.setPadding(padding, padding, padding, padding);
					bannerParentLayout.setBackgroundColor(Color.GREEN);
					bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
					// Load the adaptive banner ad, falling back to InMobi on failure.
					mBannerAdmob.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							ThemesActivity.setAdMobBannerLoaded();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							super.onAdFailedToLoad(loadAdError);
							ThemesActivity.setAdMobBannerError();
							// The container and banner are views, so cleanup runs on the UI thread
							// before InMobi is tried.
							runOnUiThread(()->{
								bannerParentLayout.removeAllViews();
								if (mBannerAdmob != null) {
									mBannerAdmob.destroy();
								}
								mBannerAdmob = null;
								loadInMobiBanner();
							});
						}
					});

					mBannerAdmob.loadAd(new AdRequest.Builder().build());
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		loadInMobiBanner();
	}

	private void loadInMobiBanner() {
		// Clears any earlier banner so only one ad view sits in the container.
		bannerParentLayout.removeAllViews();
		// The full-width banner goes without the green frame of an earlier AdMob attempt.
		bannerParentLayout.setPadding(0, 0, 0, 0);
		bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
		mBannerInMobi = new InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER);
		mBannerInMobi.setListener(new BannerAdEventListener() {
			@Override
			public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
				super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
				runOnUiThread(() -> {
					bannerParentLayout.removeAllViews();
					if (mBannerInMobi != null) {
						mBannerInMobi.destroy();
					}
					mBannerInMobi = null;
					// Below Lollipop no AppNext fallback runs, leaving the banner area empty.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						loadAppNextBanner();
					}
				});
			}
		});
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int deviceWidth = displayMetrics.widthPixels;
		// Scales a 320x50 banner to the screen width, e.g. 1080px gives scale 3.375 and a 1080x168
		// banner.
		float scale = deviceWidth / 320f;
		int bannerWidth = (int) (320 * scale);
		int bannerHeight = (int) (50 * scale);
		mBannerInMobi.setBannerSize(bannerWidth, bannerHeight);
		FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(bannerWidth,bannerHeight);
		bannerParentLayout.addView(mBannerInMobi,bannerParams);
		mBannerInMobi.load();
	}

	private void loadAppNextBanner() {
		bannerParentLayout.removeAllViews();
		// Re-checks the ads flag because this is reached asynchronously from the InMobi failure
		// callback.
		if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
			return;
		}
		mBannerAppNext = new BannerView(this);
		mBannerAppNext.setPlacementId("YOUR_APPNEXT_BANNER_PLACEMENT_ID");
		mBannerAppNext.setBannerSize(BannerSize.BANNER);
		mBannerAppNext.setBannerListener(new BannerListener(){
			@Override
			public void onError(AppnextError appnextError) {
				super.onError(appnextError);
                // No further fallback follows an AppNext failure; the container is just emptied.
                bannerParentLayout.removeAllViews();
			}

			@Override
			public void onAdLoaded(String bannerId, AppnextAdCreativeType creativeType) {
				super.onAdLoaded(bannerId, creativeType);
			}
		});
		mBannerAppNext.loadAd(new BannerAdRequest());
		int padding = dpToPx(0);
		// Set the ad view container size.
		bannerParentLayout.setPadding(padding, padding, padding, padding);
		bannerParentLayout.setBackgroundColor(0xFF000000 & Color.TRANSPARENT);
		bannerParentLayout.addView(mBannerAppNext, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
	}


	private void loadInterstitials() {
		if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
			return;
		}


		if (LauncherApplication.SHOW_ADMOB()) {
			if (ThemesActivity.shouldShowAdMobInterstitial()) {
				// Loads asynchronously and returns right away; the callbacks set
				// mInterstitialAdMob or fall back to loadOtherInterstitial.
				InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID",
						new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

							@Override
							public void onAdLoaded(InterstitialAd interstitialAd) {
								super.onAdLoaded(interstitialAd);
								mInterstitialAdMob = interstitialAd;
								mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										super.onAdDismissedFullScreenContent();
										isAdMobClosed = true;
										runOnUiThread(() -> {
											// Skips the fallback load when the activity is already
											// closing.
											if (!isFinishing())
												loadOtherInterstitial();
										});
										// Cleared so the same AdMob ad is never shown twice.
										mInterstitialAdMob = null;
									}
								});
								ThemesActivity.setAdMobInterstitialLoaded();
							}

							@Override
							public void onAdFailedToLoad(LoadAdError loadAdError) {
								super.onAdFailedToLoad(loadAdError);
								ThemesActivity.setAdMobInterstitialError();
								runOnUiThread(() -> {
									if (!isFinishing()) {
										loadOtherInterstitial();
									}
								});
							}
						});
				return;
			}

		}
		loadOtherInterstitial();
	}

	private void loadOtherInterstitial() {
		// Runs on every fallback, including after each AdMob dismissal.
		InMobiManager.instance().init(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			interstitialAppNext = new Interstitial(this, "YOUR_APPNEXT_INTERSTITIAL_PLACEMENT_ID");
			// Reload the next ad once this one is closed
			interstitialAppNext.setOnAdClosedCallback(() -> interstitialAppNext.loadAd());
			interstitialAppNext.setOrientation("portrait");
			interstitialAppNext.setBackButtonCanClose(true);
			interstitialAppNext.loadAd();
		}
	}

	private void loadAppNextInterstitials() {
		if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
			return;
		}

		// Does nothing until loadOtherInterstitial has created the AppNext object, and never
		// reloads one already loaded.
		if (interstitialAppNext != null) {
			if (!interstitialAppNext.isAdLoaded()) {
				interstitialAppNext.loadAd();
			}
		}

	}

	private boolean showInterstitials() {

		// Tries AdMob, then InMobiManager, then AppNext, and returns true as soon as one shows.
		if (!isAdMobClosed && mInterstitialAdMob != null) {
			mInterstitialAdMob.show(this);
			return true;
		}


		if (InMobiManager.instance().show(this)) {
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
		// Each destroy is guarded because a network that was never reached, or that failed and was
		// nulled, has no object.
		if (mBannerInMobi != null) {
			mBannerInMobi.destroy();
		}

		if (interstitialAppNext != null) {
			interstitialAppNext.destroy();
		}

		if (mBannerAdmob != null) {
			mBannerAdmob.destroy();
		}

		if (mBannerAppNext != null) {
			mBannerAppNext.destroy();
		}
	}

	// Determine the ad size.
	private AdSize getAdSize(int padding) {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts the padded width to dp, e.g. (1080 - 2*6) / 3 = 356dp for the adaptive size.
		int adWidth = (int) ((widthPixels - padding * 2) / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 2dp at density 2.625 is 5.25, which becomes 5.
		return Math.round(dp * density);
	}
}
