/*
 * Robolectric tests of the home screen's shortcuts, its Boost with its result panel, the start-up
 * prompts and the theme dialogs. Each test starts its own StubServer for the catalogue and pauses
 * the Choreographer so animations move only as idle() steps the clock; tearDown undoes both and
 * clears the static isProInstalled flag. Helpers shape the system through Robolectric shadows
 * (available memory, installed packages, a second home app, a theme package) before the app starts
 * or before a tap. Prompts depend on the "_welcome", "_clean_pref" and "_theme_rate" preferences,
 * which tests write to place stored times in the past.
 */
package com.welrovan.smart.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.weather.WeatherActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.welrovan.smart.stubserver.StubServer;

import java.time.Duration;

/** The home screen: its shortcuts, boost and its result panel, the start-up prompts and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Bytes in a megabyte, used to turn megabyte counts into the byte value MemoryInfo holds.
     */
    private static final long MB = 1024 * 1024;
    /**
     * The application context, so preferences and the package manager are the app's own.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test or boost starts the app; boost reuses it, so a second boost taps the same
     * home screen.
     */
    private Launcher launcher;
    private StubServer server;

    /** Animations run with the clock that the test moves, one frame per step; the catalogue comes from the stub server. */
    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // A new server per test, stopped in tearDown.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowChoreographer.setPaused(false);
        // One test sets the pro flag, and this static would otherwise carry into the next test.
        LauncherApplication.isProInstalled = false;
    }

    /** A second home app: this one is no longer the default home. */
    private void otherHome() {
        ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
        // Both the activity and a filter with MAIN and the HOME and DEFAULT categories are
        // registered, so home queries resolve it as a candidate.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    private void availMem(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Given in megabytes and stored in bytes: 500 becomes 524,288,000.
        info.availMem = mb * MB;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Moves the clock a frame at a time, so that animations run. */
    private static void idle(long ms) {
        // Steps of 16 ms while t is below ms, so idle(1000) runs 63 steps, 1008 ms in all.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Taps Boost on the home screen while the system frees the given memory. */
    private View boost(long freedMb) throws Exception {
        if (launcher == null) launcher = Screens.startApp().get();
        // Memory is 500 MB before the tap and 500 plus freedMb after, so the boost sees the
        // difference as freed: boost(200) goes from 500 to 700 and reports 200 MB.
        availMem(500);
        launcher.findViewById(R.id.shortcut_boost).performClick();
        availMem(500 + freedMb);
        // One second lets the boost animation run before the result panel is read.
        idle(1000);
        return launcher.findViewById(R.id.booster_result);
    }

    private void install(String pack, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void installTheme(String pack) {
        install(pack, "Ocean");
        // The theme package is given the app's own resources so lookups against it resolve, and an
        // activity answering THEME_ACTION_APPLY makes it appliable.
        ShadowPackageManager.resources.put(pack, app.getResources());
        ComponentName apply = new ComponentName(pack, pack + ".Apply");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(apply);
        IntentFilter filter = new IntentFilter(ThemeUtils.THEME_ACTION_APPLY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(apply, filter);
    }

    private SharedPreferences welcome() {
        return app.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
    }

    private SharedPreferences cleanPrefs() {
        return app.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        launcher = Screens.startApp().get();
        Class<?>[] screens = {ThemesActivity.class, SettingsActivity.class, WeatherActivity.class};
        int[] shortcuts = {R.id.shortcut_themes, R.id.shortcut_settings, R.id.shortcut_weather};
        // The two arrays are paired by index: each shortcut must open the screen at the same
        // position.
        for (int i = 0; i < screens.length; i++) {
            launcher.findViewById(shortcuts[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void boostEndsBackgroundAppsShowsFreedMemoryAndRatePrompt() throws Exception {
        install("com.example.game", "Game");

        View result = boost(200);
        // The package installed above is the one the boost ends as a background app.
        assertEquals("com.example.game", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("200 MB of memory freed", ((TextView) result.findViewById(R.id.boost_result)).getText().toString());
        // The clean is stored although a rate prompt is due.
        assertEquals(1, cleanPrefs().getLong("clean_count", 0));
        assertEquals(200, cleanPrefs().getLong("clean_memory_total", 0));

        FrameLayout extra = result.findViewById(R.id.booster_result_extra);
        // "Later" hides the panel after its animation and counts one refusal in rate_count_no.
        extra.findViewById(R.id.btn_boost_rate_later).performClick();
        idle(3000);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(1, cleanPrefs().getLong("rate_count_no", 0));

        // A second boost within 5 h: no rate prompt, the native ad slot, which the stand-ins leave
        // empty; the close button shows and hides the panel.
        boost(200);
        assertEquals(View.VISIBLE, result.getVisibility());
        // No rate button on the second boost: the panel carries the ad slot instead.
        assertNull(result.findViewById(R.id.btn_boost_rate));
        View cancel = result.findViewById(R.id.booster_result_cancel);
        // The close button is checked after 100 ms of frames.
        idle(100);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        idle(1100);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(2, cleanPrefs().getLong("clean_count", 0));
    }

    @Test
    public void boostRateAnswerOpensTheStore() throws Exception {
        View result = boost(300);
        result.findViewById(R.id.btn_boost_rate).performClick();
        Intent market = shadowOf(launcher).getNextStartedActivity();
        // The rate answer opens the store page of this app's own package and counts one yes.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals(1, cleanPrefs().getLong("rate_count_yes", 0));
    }

    @Test
    public void boostWithNothingFreedShowsTheRippleAndToast() throws Exception {
        // Nothing freed: no result panel, but the ripple and a toast with its icon; the ripple is
        // gone 3 s later.
        View result = boost(0);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ripple_layout).getVisibility());
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Memory is already optimised", ((TextView) toast.findViewById(R.id.message_toast)).getText().toString());
        assertEquals(View.VISIBLE, toast.findViewById(R.id.icon_toast).getVisibility());
        idle(3000);
        assertEquals(View.GONE, launcher.findViewById(R.id.ripple_layout).getVisibility());
    }

    @Test
    public void boostWithoutAdsAsksForTheRateInADialog() throws Exception {
        // With the pro flag set, the rate question comes as a dialog rather than in the result
        // panel.
        LauncherApplication.isProInstalled = true;
        boost(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_boost_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(launcher).getNextStartedActivity().getDataString());
        // A second boost right after: the dialog's 5-hour wait holds the prompt back.
        boost(300);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartOffersDefaultHomeThenBoosts() throws Exception {
        otherHome();
        // With another home present, the first start shows the default-home dialog, which carries
        // the theme icon.
        launcher = Screens.startApp().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.theme_icon));
        // Memory stays at 500 MB after OK, so the boost it starts frees nothing and shows the
        // ripple, as in the nothing-freed test.
        availMem(500);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(launcher).getNextStartedActivity().getAction());
        idle(1000);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ripple_layout).getVisibility());
    }

    @Test
    public void setDefaultDialogAfterFifteenMinutesAndReminder() throws Exception {
        otherHome();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The old channel is created first so the test can see that the reminder removes it.
        manager.createNotificationChannel(new NotificationChannel("set_default_channel", "Old", NotificationManager.IMPORTANCE_DEFAULT));
        ActivityController<Launcher> home = Screens.startApp();
        int shown = ShadowDialog.getShownDialogs().size();
        idle(16);
        BubbleTextView settings = home.get().findViewById(R.id.shortcut_settings);
        // After one frame the Settings shortcut must carry the badge value -2 while another home
        // app is present.
        assertEquals(-2, settings.getBadge());

        // The reminder goes on the new channel, the old one is removed; its tap opens the home picker.
        Notification reminder = shadowOf(manager).getNotification(234);
        assertEquals("set_default_channel_1", reminder.getChannelId());
        assertNull(manager.getNotificationChannel("set_default_channel"));
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        // Starting Launcher with the reminder's saved intent must open the home chooser.
        launcher = Robolectric.buildActivity(Launcher.class, tap).setup().get();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(launcher).getNextStartedActivity().getAction());

        // A load within 15 minutes of the last one: no dialog; later, the set-default dialog.
        shown = ShadowDialog.getShownDialogs().size();
        // This start comes within 15 minutes of the last, so the count of shown dialogs must not
        // grow.
        Screens.startApp();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // last_launch_time is put 16 minutes, 960,000 ms, in the past, so the next start is past
        // the 15-minute wait and shows the dialog.
        welcome().edit().putLong("last_launch_time", System.currentTimeMillis() - 16 * 60 * 1000).apply();
        launcher = Screens.startApp().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.dialog_cancel) instanceof ImageButton);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(launcher).getNextStartedActivity().getAction());

        // This app made the default home: back on the home screen, the Settings mark is cleared.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.other.home", "com.other.home.Home"));
        // With the other home removed, pause and resume plus one frame must clear the Settings
        // badge to 0.
        home.pause().resume();
        idle(16);
        assertEquals(0, settings.getBadge());
    }

    @Test
    public void notificationAccessPromptWhenTheLockScreenWantsIt() throws Exception {
        // The counters are written before the start so the start-up reads them; with the lock
        // screen enabled, the dialog's OK leads to the notification listener settings.
        welcome().edit().putLong("launch_count", 3).putLong("anim_launch_count", 2).apply();
        LockSetting.get().setLockScreenEnable(true);
        launcher = Screens.startApp().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
        // At most every 18 hours.
        Screens.startApp();
        // A second start right after shows no further dialog, so one dialog in all stays shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void installedThemeSuggestedOffline() throws Exception {
        String pack = "com.welrovan.smart.theme.ocean";
        installTheme(pack);
        welcome().edit().putLong("launch_count", 3).putLong("anim_launch_count", 2).apply();
        // With no active network the start must still suggest the installed theme; Apply stores
        // its package after 100 ms of frames.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launcher = Screens.startApp().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_theme_name)).getText().toString().startsWith("You installed the theme"));
        dialog.findViewById(R.id.dialog_apply).performClick();
        idle(100);
        assertEquals(pack, AppSettings.get().getThemePackage());
    }

    @Test
    public void catalogueRefreshOncePerDay() throws Exception {
        launcher = Screens.startApp().get();
        // The start stores when the catalogue was fetched; the response arrives later, so the loop
        // polls up to 100 times, 100 ms apart, stepping a frame each time.
        long fetched = welcome().getLong("last_theme_time", 0);
        assertTrue(fetched > 0);
        for (int i = 0; i < 100 && ThemeUtils.get().readResponse(app) == null; i++) {
            Thread.sleep(100);
            idle(16);
        }
        assertNotNull(ThemeUtils.get().readResponse(app));
        Screens.startApp();
        // A second start the same day must leave the fetch time unchanged.
        assertEquals(fetched, welcome().getLong("last_theme_time", 0));
    }

    @Test
    public void newThemesMakeTheThemesShortcutShine() throws Exception {
        // The stored catalogue has no theme yet; the start's refresh brings the server's twelve.
        ThemeUtils.get().writeResponse(app, "{\"themes\":[]}");
        // With 10 themes counted and the server's twelve arriving, the expected badge is 12 minus
        // 10, which is 2.
        app.getSharedPreferences("theme_number", Context.MODE_PRIVATE).edit().putInt("total_count", 10).apply();
        launcher = Screens.startApp().get();
        BubbleTextView themes = launcher.findViewById(R.id.shortcut_themes);
        // The shine comes once the refresh has arrived, so the loop polls for it as the catalogue
        // test does.
        for (int i = 0; i < 100 && !(themes.getCompoundDrawables()[1] instanceof ShineDrawable); i++) {
            Thread.sleep(100);
            idle(16);
        }
        assertTrue(((ShineDrawable) themes.getCompoundDrawables()[1]).isIndeterminate());
        idle(16);
        assertEquals(2, themes.getBadge());
        themes.performClick();
        // Tapping the shortcut must remove the shine.
        assertFalse(themes.getCompoundDrawables()[1] instanceof ShineDrawable);
    }

    @Test
    public void themeRateAfterUse() throws Exception {
        String pack = "com.welrovan.smart.theme.blue";
        install(pack, "Blue");
        ActivityController<Launcher> controller = Screens.startApp();
        launcher = controller.get();
        // A freshly installed theme gets no prompt at start.
        assertNull(ShadowDialog.getLatestDialog());

        // A theme just applied gets no prompt; ten minutes of use later it does.
        launcher.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE").putExtra("package", pack));
        idle(100);
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences rate = app.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        // The theme's use time is put 11 minutes, 660,000 ms, in the past, past the ten-minute
        // wait, so the next resume shows the prompt with the label "Blue" given at install.
        rate.edit().putLong("time_" + pack, System.currentTimeMillis() - 11 * 60 * 1000).apply();
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you like Blue? Please rate it.", ((TextView) dialog.findViewById(R.id.dialog_theme_name)).getText().toString());
        dialog.findViewById(R.id.dialog_rate).performClick();
        assertEquals("market://details?id=" + pack, shadowOf(launcher).getNextStartedActivity().getDataString());
        // Rating opens the theme's own store page and stores 5 as the count for the package.
        assertEquals(5, rate.getInt("count" + pack, 0));
    }

    @Test
    public void newThemeDialogOpensTheStorePage() throws Exception {
        launcher = Screens.startApp().get();
        // org.json accepts single quotes and unquoted keys; %s takes the package of each try.
        String json = "{name:'Midnight', time:1, urlThumb:'', screens:[], tags:['RECOM'], packageName:'%s'}";
        DialogUtils.showNewThemeDialog(launcher, new ThemePojo(new JSONObject(String.format(json, "com.other.theme"))), "Midnight", "");
        // A theme from com.other.theme gets no dialog, while the com.welrovan.smart.theme package
        // below does.
        assertNull(ShadowDialog.getLatestDialog());
        DialogUtils.showNewThemeDialog(launcher, new ThemePojo(new JSONObject(String.format(json, "com.welrovan.smart.theme.midnight"))), "Midnight", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_download).performClick();
        // Download dismisses the dialog and opens the theme's store page.
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.welrovan.smart.theme.midnight", shadowOf(launcher).getNextStartedActivity().getDataString());
    }
}
