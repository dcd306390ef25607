/*
 * Robolectric tests of the launcher's left page, its game config fetch and its crash handling, run
 * against one StubServer that serves the config, the banners, the theme catalogue and the crash
 * reports. setUp starts the app anew for each test, which begins the config fetch; tests that need
 * the config poll the "GameZop" preferences until a url starting with http is stored and
 * GameZopUtils.isRunning is false. The left page is opened by a rightward fling from near the left
 * edge, and its news or game mode is stored in AppSettings under "_pref_left_mode", so tests that
 * need the game view store GAME and start the app again before opening it. GameZopUtils.isRunning
 * is static and outlives each test in the same JVM, so it is cleared before the class and after
 * every test.
 */
package com.welrovan.smart.android.widget;

import static com.welrovan.smart.android.news.NewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.backup.GameZopUtils;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LeftPageTest {

    // started before the app, as the README's start does
    private static StubServer mServer;
    /**
     * The launcher started in setUp; tests that change the stored mode replace it with a fresh
     * start, so the helpers below act on the newer screen.
     */
    private Launcher mLauncher;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class and is stopped only in stopServer; the crash
        // test points Hosts.PROPERTY back at its url when it is done.
        mServer = StubServer.start();
        // Each start is a new process on a device: a fetch that an earlier test's app left
        // running (its answer dropped with that test's main looper) is not running here.
        GameZopUtils.isRunning = false;
    }

    @After
    public void newProcess() {
        // Cleared after each test as well, because the next test's setUp starts the app in this
        // same JVM and must not find the flag left set.
        GameZopUtils.isRunning = false;
    }

    @AfterClass
    public static void stopServer() {
        mServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // startApp returns an ActivityController; get() yields the created Launcher.
        mLauncher = Screens.startApp().get();
    }

    private static SharedPreferences gameZop() {
        // Opened through the application, so these are the same named preferences the app writes
        // the fetched config into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameZop", Context.MODE_PRIVATE);
    }

    private String get(String path) throws Exception {
        // Reads a path of the stub server as UTF-8 text; try-with-resources closes the stream even
        // when the read fails.
        try (InputStream in = new URL(mServer.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void countryLookupAndConfigFetchStoreWhatTheGamesRead() throws Exception {
        // Both parts are needed: a stored url alone could be read while the fetch is still
        // writing, so the test also waits for the running flag to clear before checking the other
        // fields.
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
        assertEquals("US", gameZop().getString("countryCode", ""));
        // The defaults are chosen opposite to the expected values (true for isIndia, 6 for feed),
        // so a key that was never written fails its assertion instead of passing by default.
        assertFalse(gameZop().getBoolean("isIndia", true));
        assertEquals(mServer.url() + "/games/index.html", gameZop().getString("url", ""));
        assertEquals(0, gameZop().getInt("feed", 6));
        assertTrue(GameZopUtils.isMobitech(mLauncher) && !GameZopUtils.isMNet(mLauncher));
        assertTrue(LauncherApplication.showGameZop(mLauncher));
        // The same start is expected to store a non-empty APIS_VALUE in the "_weather"
        // preferences.
        assertFalse(mLauncher.getSharedPreferences("_weather", Context.MODE_PRIVATE).getString("APIS_VALUE", "").isEmpty());

        // commit writes synchronously, so showGameZop on the next line already reads enable as
        // false.
        gameZop().edit().putBoolean("enable", false).commit();
        assertFalse(LauncherApplication.showGameZop(mLauncher));
    }

    @Test
    public void crashIsWrittenReportedAtTheNextStartAndTheAppRestarts() throws Exception {
        // The app's start installs CustomExceptionHandler as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        File crashDir = new File(mLauncher.getFilesDir(), "crash");
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:1"); // the report server is out of reach
        // This manager permits every permission but turns System.exit into a SecurityException
        // carrying the status, so the handler's exit does not end the test JVM and the status can
        // be asserted as 2.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the current thread rather than by letting an
            // exception escape.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Runs even if the call or assertion fails: the manager is removed and Hosts points
            // back at the stub server, so later steps and tests reach it.
            System.setSecurityManager(null);
            System.setProperty(Hosts.PROPERTY, mServer.url());
        }
        // With the report server unreachable, exactly one crash file is expected to stay in
        // files/crash.
        File[] written = crashDir.listFiles();
        assertEquals(1, written.length);

        AlarmManager alarms = (AlarmManager) mLauncher.getSystemService(Context.ALARM_SERVICE);
        // The handler is expected to have scheduled an alarm; sending its PendingIntent and idling
        // the main looper delivers the restart, which must start Launcher.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Launcher.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the next start: a new process, so no send is counted yet
        java.lang.reflect.Field last = Crash.class.getDeclaredField("lastCrash");
        last.setAccessible(true);
        // lastCrash is a static field, so the instance argument is null; 0 is written as the start
        // of a new process would have it.
        last.setLong(null, 0);
        // Running the application's onCreate again repeats the start-up, which is expected to send
        // the stored crash and delete its file; the test waits for that deletion before asking the
        // server what it received.
        RuntimeEnvironment.getApplication().onCreate();
        waitFor(() -> !written[0].exists());
        String reports = get("/cmm/api/v1/report");
        // The report must hold the exception message and the user id that Crash derives for this
        // context; the reports text is the failure message, so a failing run shows what arrived.
        assertTrue(reports, reports.contains("boom") && reports.contains(Crash.getUserid(mLauncher)));
    }

    @Test
    public void withoutAContextACrashIsWrittenAndPassedToTheEarlierHandler() throws Exception {
        // A one-element array lets the lambda record the throwable it receives.
        Throwable[] passed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is made the default before the handler below is built, so it is the earlier
        // handler that the handler is expected to pass the crash to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        File dir = new File(mLauncher.getFilesDir(), "early");
        dir.mkdirs();
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            // Built with a null context and a null third argument and only a directory path; the
            // crash must still be written there as exactly one file.
            new CustomExceptionHandler(null, dir.getAbsolutePath(), null).uncaughtException(Thread.currentThread(), boom);
        } finally {
            // Restored even on failure so later tests keep the app's own handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(boom, passed[0]);
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void gameOpensBehindTheNoticeDialog() throws Exception {
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
        // The first open shows a notice dialog; its read-more link starts an activity with the
        // EULA asset as "news_url", and cancel dismisses it without starting anything.
        FullNewsActivity.openGameZop(mLauncher);
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.readmore).performClick();
        assertEquals("file:///android_asset/eula.html", shadowOf(mLauncher).getNextStartedActivity().getStringExtra("news_url"));
        notice.findViewById(R.id.btn_cancel).performClick();
        assertFalse(notice.isShowing());
        assertNull(shadowOf(mLauncher).getNextStartedActivity());

        FullNewsActivity.openGameZop(mLauncher);
        notice = ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.check)).setChecked(true);
        notice.findViewById(R.id.btn_agree).performClick();
        assertEquals(mServer.url() + "/games/index.html", shadowOf(mLauncher).getNextStartedActivity().getStringExtra("news_url"));
        FullNewsActivity.openGameZop(mLauncher);
        assertEquals(notice, ShadowDialog.getLatestDialog());
        assertEquals(mServer.url() + "/games/index.html", shadowOf(mLauncher).getNextStartedActivity().getStringExtra("news_url"));
    }

    /**
     * Sends down, move and up 20 ms apart from fromX to toX at height y, then idles 600 ms so the
     * page animation ends; openLeftPage's 20 to 300 at y 200 passes through x 160 and is a
     * rightward swipe from near the left edge.
     */
    private static void fling(Launcher launcher, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private ContentLeftPage openLeftPage() {
        fling(mLauncher, 20, 300, 200);
        ContentLeftPage page = mLauncher.findViewById(R.id.left_page);
        // Fails at once if the fling did not open the page, rather than later on a hidden view.
        assertTrue(mLauncher.isLeftPageShown());
        return page;
    }

    @Test
    public void leftPageOpensInTheStoredModeSwitchesBothWaysAndRemembersIt() throws Exception {
        ContentLeftPage page = openLeftPage();
        // news_layout is the news mode's view and scroll_page the game mode's; at the first start
        // the page is in news mode.
        View news = page.findViewById(R.id.news_layout), game = page.findViewById(R.id.scroll_page);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.GONE, game.getVisibility());
        // the feed's header opens the search settings, its search bar the search screen
        waitFor(() -> {
            // Each poll measures and lays out the page at 1080 by 1920 so the feed's header, once
            // added, is placed before isShown is checked.
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 1920);
            View settings = page.findViewById(R.id.btn_open_settings);
            return settings != null && settings.isShown();
        });
        page.findViewById(R.id.btn_open_settings).performClick();
        Intent settings = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen must be opened at its search section; the default 0 fails the check
        // if the extra is missing.
        assertEquals(R.id.lin_search, settings.getIntExtra(SettingsActivity.EXTRA_ID, 0));
        page.findViewById(R.id.mt_searchbar).performClick();
        assertTrue(mLauncher.findViewById(R.id.search_screen).isShown());
        mLauncher.onBackPressed();

        page.findViewById(R.id.fab_to_game).performClick();
        // 600 ms lets the switch animation finish; the mode is stored as the enum ordinal, and -1
        // as the default fails if nothing was stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, news.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());
        assertEquals(ContentLeftPage.MODE.GAME.ordinal(), AppSettings.get().getInt("_pref_left_mode", -1));

        FloatingActionButton toNews = page.findViewById(R.id.fab_to_news);
        ((NestedScrollView) game).scrollTo(0, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(toNews.getTranslationY() > 0);
        ((NestedScrollView) game).scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0f, toNews.getTranslationY(), 0.1f);

        // After back closes the page, a new start opened with a fling must show the game view, so
        // the stored mode is read again; switching to news then stores NEWS.
        mLauncher.onBackPressed();
        assertFalse(mLauncher.isLeftPageShown());
        Launcher again = Screens.startApp().get();
        fling(again, 20, 300, 200);
        assertEquals(View.VISIBLE, again.findViewById(R.id.left_page).findViewById(R.id.scroll_page).getVisibility());
        again.findViewById(R.id.left_page).findViewById(R.id.fab_to_news).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, again.findViewById(R.id.left_page).findViewById(R.id.news_layout).getVisibility());
        assertEquals(ContentLeftPage.MODE.NEWS.ordinal(), AppSettings.get().getInt("_pref_left_mode", -1));
    }

    @Test
    public void themesStripShowsThePromoThemesAndOpensThemOrTheStore() throws Exception {
        // GAME is stored before a new start so the left page opens on the game view, where the
        // themes strip lives.
        AppSettings.get().setInt("_pref_left_mode", ContentLeftPage.MODE.GAME.ordinal());
        mLauncher = Screens.startApp().get();
        ContentLeftPage page = openLeftPage();
        ThemesLayout themes = page.findViewById(R.id.layout_themes);
        RecyclerView strip = themes.findViewById(R.id.recyclerView);
        // The strip fills once the catalogue arrives from the server, so the test waits for a
        // non-zero adapter count.
        waitFor(() -> ((ThemesLayout.ThemeAdapter) strip.getAdapter()).getCount() > 0);
        assertEquals(View.VISIBLE, themes.getVisibility());
        // The strip is laid out by hand; the second layout after scrollToPosition places the
        // items, so child 0 exists to be clicked.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 1080, 600);
        strip.scrollToPosition(0);
        strip.layout(0, 0, 1080, 600);
        strip.getChildAt(0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(mLauncher).getNextStartedActivityForResult();
        // A promo theme opens its detail screen for a result with request code 36 and a THEME
        // extra naming PROMO.
        assertEquals(36, detail.requestCode);
        assertTrue(detail.intent.getStringExtra("THEME").contains("PROMO"));
        themes.findViewById(R.id.btn_side_more).performClick();
        assertEquals(ThemesActivity.class.getName(), shadowOf(mLauncher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameBannersLoadFromTheConfigAndOpenTheGameOrSayOffline() throws Exception {
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
        AppSettings.get().setInt("_pref_left_mode", ContentLeftPage.MODE.GAME.ordinal());
        mLauncher = Screens.startApp().get();
        ContentLeftPage page = openLeftPage();
        ImageView large = page.findViewById(R.id.im_gamaezop_banner);
        // the large banner of the config's list, loaded into its place
        waitFor(() -> large.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) instanceof Request
                && ((Request) large.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).isComplete());
        assertTrue(large.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("model=" + mServer.url() + "/games/large.png"));

        // Online, a banner tap shows the notice dialog; with the network capabilities cleared the
        // same tap must only show the no_internet toast.
        page.findViewById(R.id.gamaezop_banner).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ConnectivityManager cm = (ConnectivityManager) mLauncher.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        page.findViewById(R.id.gamaezop_banner).performClick();
        assertEquals(mLauncher.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoIconsAndNoLargeBannerLeaveTheLargeBannersDefault() throws Exception {
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
        // A config with two icon-size banners and none large is stored with commit before the
        // offline check reads it.
        String icon = "{\"url\":\"" + mServer.url() + "/games/icon.png\",\"lang\":\"en\",\"type\":\"static\",\"size\":\"icon\"}";
        gameZop().edit().putString("json", "{\"gamezop\":{\"enable\":true,\"banners\":[" + icon + "," + icon + "]}}").commit();
        ConnectivityManager cm = (ConnectivityManager) mLauncher.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        Crash.checkCountry(mLauncher); // offline: the stored config's banners
        ImageView small = new ImageView(mLauncher), large = new ImageView(mLauncher);
        // With no large banner in the stored list, the large view must keep the banner_large
        // drawable.
        GameZopUtils.loadBanners(small, large);
        assertEquals(R.drawable.banner_large, shadowOf(large.getDrawable()).getCreatedFromResId());
    }

    /**
     * Down and up 50 ms apart: equal points make a tap, and 100,100 to 100,300 is a downward swipe
     * of 200 pixels.
     */
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void tick(int n) {
        // Idles n game ticks; tick(3) moves the clock by three times SnakeGameLayout.TICK
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnakeGameLayout.TICK * n));
    }

    @Test
    public void snakeStartsTurnsGrowsEndsAndPausesWhenHidden() throws Exception {
        AppSettings.get().setInt("_pref_left_mode", ContentLeftPage.MODE.GAME.ordinal());
        ActivityController<Launcher> home = Screens.startApp();
        mLauncher = home.get();
        ContentLeftPage page = openLeftPage();
        SnakeGameLayout game = page.findViewById(R.id.game_layout);
        // A tap starts the game; the head is copied into a new Point so its start position stays
        // after the snake moves, and food is put out of the path so nothing is eaten.
        touch(game, 100, 100, 100, 100);
        assertEquals(SnakeGameLayout.State.RUNNING, game.mState);
        Point head = new Point(game.mSnake.getFirst());
        game.mFood = new Point(0, 0); // off its way
        tick(1);
        // One tick moves the head one cell to the right.
        assertEquals(new Point(head.x + 1, head.y), game.mSnake.getFirst());

        touch(game, 100, 100, 100, 300);
        // After the downward swipe, food is put on the cell the head reaches next, so one tick
        // must turn the head down onto it, make the snake 4 long and the score 1.
        game.mFood = new Point(head.x + 1, head.y + 1);
        tick(1);
        assertEquals(new Point(head.x + 1, head.y + 1), game.mSnake.getFirst());
        assertEquals(4, game.mSnake.size());
        assertEquals(1, game.mScore);
        game.mFood = new Point(0, 0);

        mLauncher.onBackPressed();
        // Five ticks after back hides the page the game must be paused and the head unmoved.
        tick(5);
        assertEquals(SnakeGameLayout.State.PAUSED, game.mState);
        assertEquals(new Point(head.x + 1, head.y + 1), game.mSnake.getFirst());
        openLeftPage();
        touch(game, 100, 100, 100, 100);
        // Home pressed: the home screen pauses and resumes, and a tap goes on.
        home.pause().resume();
        assertEquals(SnakeGameLayout.State.PAUSED, game.mState);
        touch(game, 100, 100, 100, 100);
        tick(2);
        // Two ticks after the resuming tap move the head two more cells down, from y+1 to y+3.
        assertEquals(new Point(head.x + 1, head.y + 3), game.mSnake.getFirst());
        // The news button pauses the game; back on the game, a tap goes on.
        page.findViewById(R.id.fab_to_news).performClick();
        // CELLS+1 ticks, more than a grid's length, pass while paused without ending the game.
        tick(SnakeGameLayout.CELLS + 1);
        assertEquals(SnakeGameLayout.State.PAUSED, game.mState);
        page.findViewById(R.id.fab_to_game).performClick();
        tick(4);
        touch(game, 100, 100, 100, 100);
        // Running down for more than a grid's length must end the game, showing the score of 1 and
        // storing it as the best.
        tick(SnakeGameLayout.CELLS + 1);
        assertEquals(SnakeGameLayout.State.OVER, game.mState);
        assertTrue(Screens.text(game).contains("Game over: 1 points"));
        assertEquals(1, AppSettings.get().getInt("_snake_best", 0));
    }
}
