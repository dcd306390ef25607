/*
 * Checks when the app-open ad is requested, shown and refused, and how the other full-screen ad
 * manager loads. It drives LauncherApplication.showOpenAd with a fake screen and counts ad
 * requests from log lines. AppOpenManager keeps its timers and showing flag in static fields, so
 * setUp zeroes them through reflection before each test. Waiting is simulated by moving a stored
 * timestamp back. deliverAd plays the ad network by calling the manager's stored load callback
 * with a fake ad, which then records where it was shown.
 */
package com.welrovan.smart.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The unit id that the manager's request log line contains; openAdRequests counts log lines by
     * it.
     */
    private static final String OPEN_AD_UNIT = "ca-app-pub-0000000000000000/0000000000";

    /** An app-open ad as the ad network hands it over when a load succeeds. */
    static class LoadedAd extends AppOpenAd {
        FullScreenContentCallback callback;
        Activity shownOn;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shownOn = activity;
        }
    }

    /** The Themes screen's side of the app-open ad. */
    static class Screen implements AppOpenManager.OnAdDismissListener {
        /**
         * Built without setup, so the activity never runs its lifecycle and only serves as the
         * ThemesActivity the ad would be shown on.
         */
        final Activity activity = Robolectric.buildActivity(ThemesActivity.class).get();
        boolean showed, dismissed;

        @Override
        public void onAdDismissed() {
            dismissed = true;
        }

        @Override
        public void adShowed(boolean isAdShowed) {
            showed = isAdShowed;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    /**
     * The manager is reached through the application, which is cast to reach showOpenAd and its
     * field.
     */
    private final LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The manager's timers and showing state live for the whole process.
        for (String name : new String[]{"lastRequestTime", "lastLoadTime", "lastShowTime"}) set(name, 0L);
        set("skipCount", 0);
        set("isShowingAd", false);
    }

    @After
    public void tearDown() {
        // One test sets this static flag to true; resetting it makes later tests start with the
        // SDK not ready.
        LauncherApplication.hasInMobiInititalized = false;
    }

    private static void set(String name, Object value) throws Exception {
        // Writes a static field by name (null target). A renamed field throws NoSuchFieldException
        // and fails setUp.
        Field field = AppOpenManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves the manager's timestamp back, as if that much time had passed since. */
    private static void ago(String name, long millis) throws Exception {
        set(name, System.currentTimeMillis() - millis);
    }

    private static int adRequests(String tag, String unit) {
        // Idles the main looper first, so that logging posted by the manager has run before the
        // lines are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(unit)) count++;
        return count;
    }

    private static int openAdRequests() {
        return adRequests("Ads", OPEN_AD_UNIT);
    }

    private static int inMobiLoads() {
        shadowOf(Looper.getMainLooper()).idle();
        // Counts every log line under that tag, whatever its text.
        return ShadowLog.getLogsForTag("InMobi").size();
    }

    /** The ad network answers the manager's pending request with an ad. */
    private LoadedAd deliverAd() throws Exception {
        // Reads the manager held by the application, then calls its load callback directly, as the
        // network would once a request succeeds.
        Field manager = LauncherApplication.class.getDeclaredField("appOpenManager");
        manager.setAccessible(true);
        Field callback = AppOpenManager.class.getDeclaredField("loadCallback");
        callback.setAccessible(true);
        LoadedAd ad = new LoadedAd();
        ((AppOpenAd.AppOpenAdLoadCallback) callback.get(manager.get(app))).onAdLoaded(ad);
        return ad;
    }

    @Test
    public void theThemesScreenRequestsAnAppOpenAdAndCarriesOnWhenEveryAdFails() throws Exception {
        StubServer server = StubServer.start();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
            // Creating the store makes exactly one app-open request.
            assertEquals(1, openAdRequests());
            // Once the themes are shown, the banner falls back network by network to the last.
            for (int i = 0; i < 100 && adRequests("Appnext", "YOUR_APPNEXT_BANNER_PLACEMENT_ID") == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(1, adRequests("Appnext", "YOUR_APPNEXT_BANNER_PLACEMENT_ID"));
            // Every network has failed, so no banner view is added and the store keeps running.
            assertEquals(0, ((ViewGroup) themes.findViewById(R.id.ad_parent)).getChildCount());
            assertFalse(themes.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void appOpenRequestsWaitTenMinutesAfterTheLast() throws Exception {
        Screen screen = new Screen();
        // Two calls in a row make one request, because the second comes within the wait.
        app.showOpenAd(screen);
        app.showOpenAd(screen);
        assertEquals(1, openAdRequests());
        // Nine minutes after the last request there is still no new one; at eleven minutes a
        // second request goes out.
        ago("lastRequestTime", 9 * 60_000L);
        app.showOpenAd(screen);
        assertEquals(1, openAdRequests());
        ago("lastRequestTime", 11 * 60_000L);
        app.showOpenAd(screen);
        assertEquals(2, openAdRequests());
        // No ad was delivered, so nothing was shown.
        assertFalse(screen.showed);
    }

    @Test
    public void aLoadedAdShowsOnTheNextThemesVisitAndTheNextWaitsFifteenMinutes() throws Exception {
        Screen screen = new Screen();
        app.showOpenAd(screen);
        assertEquals(1, openAdRequests());
        LoadedAd ad = deliverAd();
        // With an ad loaded, the next call shows it on the screen's activity, and the ad's
        // callbacks reach the listener.
        app.showOpenAd(screen);
        assertSame(screen.activity, ad.shownOn);
        ad.callback.onAdShowedFullScreenContent();
        assertTrue(screen.showed);
        ad.callback.onAdDismissedFullScreenContent();
        assertTrue(screen.dismissed);

        app.showOpenAd(screen);
        // Right after a show there is no new request.
        assertEquals(1, openAdRequests());
        ago("lastShowTime", 11 * 60_000L);
        ago("lastRequestTime", 11 * 60_000L);
        // Eleven minutes after both the request and the show, a new request is allowed, but the
        // new ad is held back.
        app.showOpenAd(screen);
        assertEquals(2, openAdRequests());
        LoadedAd next = deliverAd();
        app.showOpenAd(screen);
        assertNull(next.shownOn);
        ago("lastShowTime", 16 * 60_000L);
        // Once sixteen minutes have passed since the last show, the held ad is shown.
        app.showOpenAd(screen);
        assertSame(screen.activity, next.shownOn);
    }

    @Test
    public void anAdLoadedThreeHoursAgoHasExpiredAndANewOneIsRequested() throws Exception {
        Screen screen = new Screen();
        app.showOpenAd(screen);
        assertEquals(1, openAdRequests());
        LoadedAd ad = deliverAd();
        // The ad was loaded just over three hours ago, so it is not shown and a fresh request is
        // made instead.
        ago("lastLoadTime", 3 * 3600_000L + 1);
        ago("lastRequestTime", 3 * 3600_000L);
        app.showOpenAd(screen);
        assertNull(ad.shownOn);
        assertEquals(2, openAdRequests());
    }

    @Test
    public void appOpenAdsOnlyComeOnTheThemesScreen() {
        // Any activity that is not the themes screen gets no request at all.
        Activity other = Robolectric.buildActivity(Activity.class).get();
        app.showOpenAd(new Screen() {
            @Override
            public Activity getActivity() {
                return other;
            }
        });
        assertEquals(0, openAdRequests());
    }

    @Test
    public void inMobiShowsNothingWhileItsSdkIsNotReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(LauncherApplication.hasInMobiInititalized);
        // With the flag false, init loads nothing and show returns false.
        InMobiManager.instance().init(activity);
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(0, inMobiLoads());
    }

    @Test
    public void inMobiPreloadsAndEveryShowWithoutALoadedAdLoadsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the flag true, init preloads once. Each show without a loaded ad returns false and
        // starts another load, so the count goes from 1 to 2 and then to 3.
        LauncherApplication.hasInMobiInititalized = true;
        InMobiManager.instance().init(activity);
        assertEquals(1, inMobiLoads());
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(2, inMobiLoads());
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(3, inMobiLoads());
    }
}
