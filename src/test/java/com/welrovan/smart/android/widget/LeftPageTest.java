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
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.backup.GameZopUtils;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
    private Launcher mLauncher;

    @BeforeClass
    public static void startServer() throws Exception {
        mServer = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        mServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        mLauncher = Screens.startApp().get();
    }

    private static SharedPreferences gameZop() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameZop", Context.MODE_PRIVATE);
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(mServer.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void countryLookupAndConfigFetchStoreWhatTheGamesRead() throws Exception {
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
        assertEquals("US", gameZop().getString("countryCode", ""));
        assertFalse(gameZop().getBoolean("isIndia", true));
        assertEquals(mServer.url() + "/games/index.html", gameZop().getString("url", ""));
        assertEquals(0, gameZop().getInt("feed", 6));
        assertTrue(GameZopUtils.isMobitech(mLauncher) && !GameZopUtils.isMNet(mLauncher));
        assertTrue(LauncherApplication.showGameZop(mLauncher));
        assertFalse(mLauncher.getSharedPreferences("_weather", Context.MODE_PRIVATE).getString("APIS_VALUE", "").isEmpty());

        gameZop().edit().putBoolean("enable", false).commit();
        assertFalse(LauncherApplication.showGameZop(mLauncher));
    }

    @Test
    public void crashIsWrittenReportedAtTheNextStartAndTheAppRestarts() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        File crashDir = new File(mLauncher.getFilesDir(), "crash");
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:1"); // the report server is out of reach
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
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(null);
            System.setProperty(Hosts.PROPERTY, mServer.url());
        }
        File[] written = crashDir.listFiles();
        assertEquals(1, written.length);

        AlarmManager alarms = (AlarmManager) mLauncher.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Launcher.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the next start: a new process, so no send is counted yet
        java.lang.reflect.Field last = Crash.class.getDeclaredField("lastCrash");
        last.setAccessible(true);
        last.setLong(null, 0);
        RuntimeEnvironment.getApplication().onCreate();
        waitFor(() -> !written[0].exists());
        String reports = get("/cmm/api/v1/report");
        assertTrue(reports, reports.contains("boom") && reports.contains(Crash.getUserid(mLauncher)));
    }

    @Test
    public void gameOpensBehindTheNoticeDialog() throws Exception {
        waitFor(() -> gameZop().getString("url", "").startsWith("http") && !GameZopUtils.isRunning);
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

    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void tick(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnakeGameLayout.TICK * n));
    }

    @Test
    public void snakeStartsTurnsGrowsEndsAndPausesWhenHidden() {
        SnakeGameLayout game = new SnakeGameLayout(mLauncher);
        ((ViewGroup) mLauncher.findViewById(R.id.launcher)).addView(game);
        game.initView(mLauncher);
        game.onShow();
        touch(game, 100, 100, 100, 100);
        assertEquals(SnakeGameLayout.State.RUNNING, game.mState);
        Point head = new Point(game.mSnake.getFirst());
        game.mFood = new Point(0, 0); // off its way
        tick(1);
        assertEquals(new Point(head.x + 1, head.y), game.mSnake.getFirst());

        touch(game, 100, 100, 100, 300);
        game.mFood = new Point(head.x + 1, head.y + 1);
        tick(1);
        assertEquals(new Point(head.x + 1, head.y + 1), game.mSnake.getFirst());
        assertEquals(4, game.mSnake.size());
        assertEquals(1, game.mScore);
        game.mFood = new Point(0, 0);

        game.onHide();
        tick(5);
        assertEquals(SnakeGameLayout.State.PAUSED, game.mState);
        assertEquals(new Point(head.x + 1, head.y + 1), game.mSnake.getFirst());
        game.onShow();
        touch(game, 100, 100, 100, 100);
        tick(SnakeGameLayout.CELLS + 1);
        assertEquals(SnakeGameLayout.State.OVER, game.mState);
        assertTrue(Screens.text(game).contains("Game over: 1 points"));
        assertEquals(1, AppSettings.get().getInt("_snake_best", 0));
    }
}
