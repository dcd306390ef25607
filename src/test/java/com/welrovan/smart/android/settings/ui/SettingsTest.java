/*
 * Tests the settings screens under Robolectric, mostly reaching SettingsActivity the way a user
 * would, through the home screen's Settings shortcut. Some rows swap fragments inside the
 * activity, which the tests check through the title and the action bar's Up flag. Other rows start
 * activities, which the tests check through the shadow's queue of started intents. Helpers fake
 * installed apps in the package manager, pop fragments the way the platform's Back would, and
 * drain the main looper after each click because results are posted there. Tests change global
 * state such as LauncherApplication.isProInstalled, AppSettings, LockSetting and a static field in
 * ThemesActivity, and the pro flag is restored in a finally block.
 */
package com.welrovan.smart.android.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.appnext.banners.BannerView;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens settings from the home screen's Settings shortcut. */
    private static SettingsActivity openSettings(Intent extras) throws Exception {
        Launcher launcher = Screens.startApp().get();
        launcher.findViewById(R.id.shortcut_settings).performClick();
        // The shortcut must have queued a SettingsActivity intent; the activity is then built from
        // that intent with the caller's extras merged in, so any extra such as EXTRA_ID reaches
        // onCreate.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.putExtras(extras)).setup().get();
        idle();
        return settings;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The platform's part of Back, which Robolectric's Activity shadow replaces with finish(). */
    private static void popBack(Activity activity) {
        // Pops the top fragment at once, then clears the finishing flag that the shadow's finish
        // set during Back, so the activity counts as live again for later checks.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(activity).resetIsFinishing();
        idle();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An app with a launcher icon, or (home) a second home app. */
    private static void installApp(String packageName, String label, String category) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component is the package name plus ".Main", and the label set here is what list
        // screens show for the app.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // CATEGORY_DEFAULT is added so the activity also matches queries limited to default
        // activities, such as resolving the default home.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void eachRowOpensItsScreenAndBackReturns() throws Exception {
        SettingsActivity settings = openSettings(new Intent());
        assertEquals("Settings", settings.getTitle().toString());
        // The rows and titles arrays are parallel: clicking row i must set title i.
        int[] rows = {R.id.lin_display, R.id.lin_desktop, R.id.lin_app_drawer, R.id.lin_search,
                R.id.lin_iconsize, R.id.lin_gesture, R.id.lin_locker};
        String[] titles = {"Display", "Desktop", "App drawer", "Search", "Icon size", "Gestures", "Lock screen"};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            assertEquals(titles[i], settings.getTitle().toString());
            // Masking with DISPLAY_HOME_AS_UP isolates the Up bit, which each sub-screen must set
            // and the main screen must clear.
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP, settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // Up must be reported as handled; the actual fragment pop is done by popBack.
            assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            popBack(settings);
            assertEquals("Settings", settings.getTitle().toString());
            assertEquals(0, settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    /** On a device nothing of the process runs after it is killed. */
    @Implements(android.os.Process.class)
    public static class EndingProcess extends ShadowProcess {
        /**
         * Being an Error, it passes through catch (Exception) blocks in the click handler, so
         * nothing after the kill runs, as on a device.
         */
        static class Ended extends Error {
        }

        @Implementation
        protected static void killProcess(int pid) {
            // The parent shadow records the kill so wasKilled reports it afterwards.
            ShadowProcess.killProcess(pid);
            throw new Ended();
        }
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void rowsStartTheirActivities() throws Exception {
        SettingsActivity settings = openSettings(new Intent());
        click(settings, R.id.lin_about);
        assertEquals(AboutusActivity.class.getName(), next(settings).getComponent().getClassName());
        click(settings, R.id.lin_themes);
        assertEquals(ThemesActivity.class.getName(), next(settings).getComponent().getClassName());
        click(settings, R.id.lin_weather);
        assertEquals(WeatherActivity.class.getName(), next(settings).getComponent().getClassName());
        click(settings, R.id.lin_rate);
        // The store page URIs are recognized by their trailing id parameter.
        assertTrue(next(settings).getData().toString().endsWith("id=com.welrovan.smart.android"));
        click(settings, R.id.lin_buy_pro);
        assertTrue(next(settings).getData().toString().endsWith("id=com.welrovan.smart.android.pro"));
        assertEquals(View.GONE, settings.findViewById(R.id.icon_change).getVisibility());
        click(settings, R.id.lin_fblike);
        assertEquals(Utilities.FACEBOOK_PAGE, next(settings).getDataString());
        click(settings, R.id.lin_share);
        assertEquals(Intent.ACTION_CHOOSER, next(settings).getAction());
        try {
            // The throw ends the restart handler at killProcess, so the home intent and the finish
            // checked below must happen before that call.
            click(settings, R.id.lin_restart);
        } catch (EndingProcess.Ended ended) {
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent home = next(settings);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutAndFaqShowTheirPages() throws Exception {
        Activity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertTrue(Screens.text(about.getWindow().getDecorView()).contains("Version 1.0"));
        SettingsActivity settings = openSettings(new Intent());
        // With no active network, the FAQ row must start nothing and show a toast.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(settings, R.id.lin_faq);
        assertNull(next(settings));
        assertTrue(ShadowToast.getLatestToast() != null);
        // With a connected Wi-Fi network the FAQ row starts an intent whose "action_" extra is 3.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(settings, R.id.lin_faq);
        Intent faq = next(settings);
        assertEquals(3, faq.getIntExtra("action_", 0));
        // The server is started before WebActivity is built, because the loaded URL must begin
        // with this server's address; it is stopped in the finally block even when an assertion
        // fails.
        StubServer server = StubServer.start();
        try {
            Activity web = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
            String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertEquals(server.url() + "/launcher/faq.html", url);
            assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void buyProIsHiddenWithPro() throws Exception {
        Launcher launcher = Screens.startApp().get();
        // The flag is static, so it is reset in finally to keep it from leaking into later tests.
        LauncherApplication.isProInstalled = true;
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(View.GONE, settings.findViewById(R.id.lin_buy_pro).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.divider_buy_pro).getVisibility());
            // With pro installed, no ad view is added under ad_parent.
            assertEquals(0, ((ViewGroup) settings.findViewById(R.id.ad_parent)).getChildCount());
        } finally {
            LauncherApplication.isProInstalled = false;
        }
    }

    @Test
    public void setDefaultHomeShowsOnlyWhileAnotherHomeIsDefault() throws Exception {
        SettingsActivity settings = openSettings(new Intent());
        assertEquals(View.GONE, settings.findViewById(R.id.lin_set_home).getVisibility());
        installApp("com.other.home", "Home", Intent.CATEGORY_HOME);
        // onResume is called by hand on the main fragment so it checks the default home again
        // after the second home app was installed.
        settings.getFragmentManager().findFragmentByTag("tag_main").onResume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lin_set_home).getVisibility());
        click(settings, R.id.lin_home);
        Intent chooser = next(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a MAIN intent with CATEGORY_HOME in EXTRA_INTENT.
        Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void hiddenAppsAskForThePasscodeFirst() throws Exception {
        installApp("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        installApp("com.example.games", "Games", Intent.CATEGORY_LAUNCHER);
        AppSettings.get().setRecoveryPasscode("1234");
        // With a passcode stored and the passcode mode set, the hidden apps row asks
        // PasscodeActivity for a result before opening anything.
        LockSetting.get().setLockMode(LockSetting.MODE_PASSCODE);
        SettingsActivity settings = openSettings(new Intent());
        click(settings, R.id.lin_hideapps);
        ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), check.intent.getComponent().getClassName());
        // A cancelled check must leave the hidden apps fragment unopened.
        shadowOf(settings).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(settings.getFragmentManager().findFragmentByTag("tag_hiddenapps"));

        click(settings, R.id.lin_hideapps);
        check = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(check.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Hidden apps", settings.getTitle().toString());
        assertTrue(Screens.text(settings.findViewById(R.id.content_settings)).contains("No hidden apps"));

        click(settings, R.id.btn_hide_apps);
        assertEquals("Hide apps", settings.getTitle().toString());
        ListView list = (ListView) settings.getFragmentManager().findFragmentByTag("tag_hideapps").getView();
        assertEquals("Games", list.getItemAtPosition(0));
        // Clicking position 1 must hide exactly com.example.mail.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Collections.singleton("com.example.mail"), AppSettings.get().getHiddenApps());
        // The shadow turns Back into finish, so popBack performs the fragment pop and clears the
        // finish.
        settings.onBackPressed();
        popBack(settings);
        assertEquals("Hidden apps", settings.getTitle().toString());
        ListView hidden = settings.getFragmentManager().findFragmentByTag("tag_hiddenapps").getView().findViewById(R.id.list_apps);
        assertEquals(1, hidden.getCount());
        assertEquals("Mail", hidden.getItemAtPosition(0));
    }

    @Test
    public void hiddenAppsAskForThePatternFirst() throws Exception {
        // In pattern mode the row asks PatternActivity instead; the stored hash is never compared
        // here, since the result is fed in directly.
        AppSettings.get().setRecoveryPattern("101b2a675e9fb9546336d5b9ef70418b594184f4");
        LockSetting.get().setLockMode(LockSetting.MODE_PATTERN);
        SettingsActivity settings = openSettings(new Intent());
        click(settings, R.id.lin_hideapps);
        ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PatternActivity.class.getName(), check.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(check.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(settings.getFragmentManager().findFragmentByTag("tag_hiddenapps").isVisible());
    }

    @Test
    public void desktopSwitchesTheWeatherChip() throws Exception {
        // The controller is kept so the launcher can be paused and resumed, making it read the
        // weather setting again; switched off, the chip becomes INVISIBLE rather than GONE.
        ActivityController<Launcher> home = Screens.startApp();
        View chip = home.get().findViewById(R.id.weather_layout);
        assertEquals(View.VISIBLE, chip.getVisibility());
        SettingsActivity settings = openSettings(new Intent());
        click(settings, R.id.lin_desktop);
        click(settings, R.id.lin_desktop_weather);
        home.pause().resume();
        assertEquals(View.INVISIBLE, chip.getVisibility());
        click(settings, R.id.lin_desktop_weather);
        home.pause().resume();
        assertEquals(View.VISIBLE, chip.getVisibility());
    }

    @Test
    public void searchSettingsStoreTheirValues() throws Exception {
        installApp("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        // EXTRA_ID opens settings directly on the search sub-screen.
        SettingsActivity settings = openSettings(new Intent().putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search));
        assertEquals("Search", settings.getTitle().toString());
        // The flag is cleared first so the assertion below proves that the keyboard toggle set it.
        Launcher.mShouldReloadSearch = false;
        click(settings, R.id.lin_search_showhistory_keyboard);
        assertFalse(SearchSettings.get().displayKeyboardOnStart());
        assertTrue(Launcher.mShouldReloadSearch);
        click(settings, R.id.lin_search_showhistory_keyboardfix);
        assertTrue(SearchSettings.get().isEnabledKeyboardWorkaround());
        // The personalization toggle must flip whatever value it starts with.
        boolean personalized = MobiTechApiServiceImpl.get().isPersonalized();
        click(settings, R.id.lin_search_personlized);
        assertEquals(!personalized, MobiTechApiServiceImpl.get().isPersonalized());

        click(settings, R.id.lin_search_search_name);
        AlertDialog engines = ShadowAlertDialog.getLatestAlertDialog();
        // Engine item 1 starts unchecked, and clicking it stores "searchenable-Bing" as true.
        assertFalse(engines.getListView().isItemChecked(1));
        shadowOf(engines).clickOnItem(1);
        assertTrue(SearchSettings.get().getBool("searchenable-Bing", false));
        click(settings, R.id.lin_search_search_provider);
        // Item 1 of the provider dialog must store "enable-contacts" as false; the read defaults
        // to true, so a missing key fails the check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(SearchSettings.get().getBool("enable-contacts", true));

        click(settings, R.id.lin_search_showhistory_excludeapps);
        assertEquals("Exclude apps from search", settings.getTitle().toString());
        ListView list = (ListView) settings.getFragmentManager().findFragmentByTag("tag_hideapps").getView();
        // With only Mail installed by this test, position 0 must exclude com.example.mail.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Collections.singleton("com.example.mail"), SearchSettings.get().getExcludedApps());
        settings.onBackPressed();
        popBack(settings);
        assertEquals("Search", settings.getTitle().toString());
        click(settings, R.id.lin_search_showhistory_excludeapps_reset);
        // Confirming the reset dialog with its positive button must clear every excluded app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SearchSettings.get().getExcludedApps().isEmpty());
    }

    @Test
    public void bannerChainEndsEmptyOnTheAdStandIns() throws Exception {
        // A new process: no AdMob banner failure that an earlier test's app stamped holds AdMob back.
        ReflectionHelpers.setStaticField(ThemesActivity.class, "lastAdMobBannerAdTimeError", 0L);
        Screens.startApp();
        // Only create runs, and the ad_parent container is captured before the looper is drained.
        ViewGroup ad = Robolectric.buildActivity(SettingsActivity.class).create().get().findViewById(R.id.ad_parent);
        // Each stand-in answers its load with no fill on the main looper: one banner after another.
        List<Class<?>> shown = new ArrayList<>();
        // Runs one main-looper task at a time and records each new banner class that appears as
        // ad_parent's first child; the idle check comes after the recording, so the state left by
        // the last task is also seen.
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); ; looper.runOneTask()) {
            if (ad.getChildCount() > 0 && !shown.contains(ad.getChildAt(0).getClass())) shown.add(ad.getChildAt(0).getClass());
            if (looper.isIdle()) break;
        }
        // The banners must appear in this order, and after the last fails ad_parent must be left
        // empty.
        assertEquals(Arrays.asList(AdView.class, InMobiBanner.class, BannerView.class), shown);
        assertEquals(0, ad.getChildCount());
    }
}
