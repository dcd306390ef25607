/*
 * Drives the screen-lock feature under Robolectric by changing lock settings, firing the
 * screen-off broadcast and inspecting the lock screen that LockScreen.getShown reports. The tests
 * cover the watchdog job, the overlay-permission reminder, passcode and pattern unlocks, and the
 * notification list fed by NLService. Shared helpers build touch gestures from raw MotionEvents
 * and drain the main looper afterwards, because broadcasts, unlocks and list updates are posted
 * there. The shown lock screen is static state that outlives a test, so tearDown unlocks it, and
 * lock settings live in the global LockSetting, so each test sets them first through setLock.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Unlocking here stops a lock screen left attached by a failing or early-ending test from
        // being reported as shown in the next test.
        if (LockScreen.getShown() != null) LockScreen.getShown().unlock();
    }

    /**
     * Stores the on flag and the mode (0 in most tests, or a LockSetting MODE_ constant) in the
     * global LockSetting and always grants overlay drawing, so a test that needs that grant denied
     * must revoke it after this call.
     */
    static void setLock(Context context, boolean on, int mode) {
        LockSetting.get().setLockScreenEnable(on);
        LockSetting.get().setLockMode(mode);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Marks NLService as an enabled notification listener by writing its flattened component name
     * into the secure setting that lists them; writing an empty string, as the watchdog test does,
     * withdraws that access.
     */
    private void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
    }

    /** Drags the view by (dx, dy) with one finger. */
    static void drag(View view, float dx, float dy) {
        drag(view, 100, 500, dx, dy);
    }

    /**
     * Sends down, one move at the halfway point and up, 10 ms apart, then idles the looper so
     * posted work such as an unlock runs; for example from (540, 960) with dy -600 the move lands
     * at y 660 and the up at y 360.
     */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts screen-off, lets the receiver run on the main looper and returns the lock screen
     * now shown, or null when none came up.
     */
    static LockScreen turnScreenOff(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return LockScreen.getShown();
    }

    @Test
    public void watchdogJobRestartsLockServiceAndListener() {
        // With the lock off, one run of the job must neither start a service nor request a
        // listener rebind; the rebind count is read first because it is a running total across the
        // process.
        setLock(app, false, 0);
        grantNotificationAccess();
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        LockResetSchedulerService job = Robolectric.buildService(LockResetSchedulerService.class).create().get();
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(rebinds, ShadowNotificationListenerService.getRebindRequestCount());

        // Once the lock is enabled, a run starts ScreenRecieverService and requests exactly one
        // rebind, since notification access is still granted.
        setLock(app, true, 0);
        job.onStartJob(null);
        assertEquals(ScreenRecieverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        // without notification access only the lock service restarts
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // onStopJob also starts a service, as the non-null check shows; the next run then adds no
        // rebind because access was just withdrawn.
        job.onStopJob(null);
        assertNotNull(shadowOf(app).getNextStartedService());
        job.onStartJob(null);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void screenOffShowsTheLockScreenAndSwipeUpUnlocks() {
        setLock(app, true, 0);
        // Starting the service must also schedule LockResetSchedulerService, so the loop ORs
        // together a class-name match over every pending job.
        Robolectric.buildService(ScreenRecieverService.class).create().startCommand(0, 1);
        boolean scheduled = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            scheduled |= job.getService().getClassName().equals(LockResetSchedulerService.class.getName());
        }
        assertTrue(scheduled);

        LockScreen lock = turnScreenOff(app);
        assertNotNull(lock);
        assertTrue(lock.isAttachedToWindow());
        // laid out on a 1080x1920 screen, a swipe from its middle (over the notification area)
        lock.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 1080, 1920);
        // A 600-pixel drag downward from the centre must leave the screen locked; only the upward
        // drag of the same length below unlocks it and detaches the view.
        drag(lock, 540, 960, 0, 600);
        assertNotNull(LockScreen.getShown());
        drag(lock, 540, 960, 0, -600);
        assertNull(LockScreen.getShown());
        assertTrue(!lock.isAttachedToWindow());

        // turned off in settings: the screen stays unlocked
        setLock(app, false, 0);
        // With the lock disabled in settings, screen-off shows nothing and the helper returns
        // null.
        assertNull(turnScreenOff(app));
    }

    @Test
    public void withoutTheOverlayGrantScreenOffPostsTheReminder() {
        setLock(app, true, 0);
        // Revoked after setLock, because setLock always grants overlay drawing.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(ScreenRecieverService.class).create();
        assertNull(turnScreenOff(app));
        // The reminder is read back by its notification id, and its title must match the text
        // below exactly.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(237);
        assertEquals("Lock screen needs a permission", reminder.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void passcodeAndPatternUnlockTheLockScreen() {
        Robolectric.buildService(ScreenRecieverService.class).create();
        AppSettings.get().setRecoveryPasscode("1234");
        setLock(app, true, LockSetting.MODE_PASSCODE);
        LockScreen lock = turnScreenOff(app);
        // An upward 300-pixel drag from the default start point reveals the secure panel holding
        // the passcode keys.
        drag(lock, 0, -300);
        ViewGroup secure = lock.findViewById(R.id.lock_secure);
        assertEquals(View.VISIBLE, secure.getVisibility());
        // The right digits in the wrong order must not unlock.
        type(secure, "1243");
        assertNotNull(LockScreen.getShown());
        type(secure, "1234");
        assertNull(LockScreen.getShown());

        // pattern: an L (0, 3, 6, 7) is stored; a wrong one keeps the screen locked
        AppSettings.get().setRecoveryPattern(LockPatternUtils.patternToSha1(Arrays.asList(
                LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1))));
        setLock(app, true, LockSetting.MODE_PATTERN);
        lock = turnScreenOff(app);
        drag(lock, 0, -300);
        secure = lock.findViewById(R.id.lock_secure);
        // Cells 0, 1, 2 and 5 run along the top row and then down the right column, which differs
        // from the stored L, so the screen stays shown.
        draw(secure, 0, 1, 2, 5);
        assertNotNull(LockScreen.getShown());
        draw(secure, 0, 3, 6, 7);
        assertNull(LockScreen.getShown());
    }

    /**
     * Each key is found by its tag, which receives a boxed Character, so only keys tagged with
     * Character values equal to the digit match.
     */
    private static void type(ViewGroup secure, String digits) {
        for (char c : digits.toCharArray()) secure.findViewWithTag(c).performClick();
    }

    /** Draws through the cells (row * 3 + column) of the pattern grid. */
    private static void draw(ViewGroup secure, int... cells) {
        // Lays out the whole window at 1080x1920 so the grid has a real size; otherwise its width
        // and height stay 0 and every point lands on the origin.
        secure.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        secure.getRootView().layout(0, 0, 1080, 1920);
        // The grid is taken as the second child of the panel's first child, so this helper depends
        // on that view order.
        View grid = ((ViewGroup) secure.getChildAt(0)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The centre of cell n is column n % 3 and row n / 3, at odd sixths of the grid; for
            // example cell 7 is column 1, row 2, giving x = width * 3 / 6 and y = height * 5 / 6.
            // All events share the same time t.
            float x = grid.getWidth() * (cells[i] % 3 * 2 + 1) / 6f, y = grid.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event repeats the last cell's centre, so the gesture ends on that cell.
        float x = grid.getWidth() * (cells[cells.length - 1] % 3 * 2 + 1) / 6f, y = grid.getHeight() * (cells[cells.length - 1] / 3 * 2 + 1) / 6f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Notification notification(String title) {
        // The content intent opens Launcher, which the tap step later expects as the started
        // activity.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, Launcher.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(app, "test").setContentTitle(title).setSmallIcon(R.drawable.ic_launcher_home)
                .setContentIntent(open).build();
    }

    @Test
    public void aBundlesSizeIsTheBytesOfItsParcel() {
        Bundle bundle = new Bundle();
        bundle.putString(Notification.EXTRA_TITLE, "Hello");
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(bundle);
        // The expected size comes from writing the bundle with writeValue and counting the
        // marshalled bytes, so getBundleSizeInBytes must measure the same way to match.
        int size = parcel.marshall().length;
        parcel.recycle();
        assertEquals(size, Robolectric.buildService(NLService.class).get().getBundleSizeInBytes(bundle));
    }

    @Test
    public void postedNotificationsShowOnTheLockScreen() {
        setLock(app, true, 0);
        grantNotificationAccess();
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(listener);
        // Two notifications are active before the lock screen comes up, so its list starts with
        // two rows.
        shadow.addActiveNotification(app.getPackageName(), 1, notification("First"));
        shadow.addActiveNotification(app.getPackageName(), 2, notification("Second"));
        Robolectric.buildService(ScreenRecieverService.class).create();

        LockScreen lock = turnScreenOff(app);
        ViewGroup list = lock.findViewById(R.id.lock_notifications);
        assertEquals(2, list.getChildCount());

        // a new one appears, a removed one disappears
        shadow.addActiveNotification(app.getPackageName(), 3, notification("Third"));
        // The listener callbacks are called directly with entries from getActiveNotifications;
        // active[2] is the third one added, and the looper is idled after each call so the lock
        // screen's list updates.
        StatusBarNotification[] active = listener.getActiveNotifications();
        listener.onNotificationPosted(active[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        listener.onNotificationRemoved(active[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());

        // a swipe clears one
        drag(list.getChildAt(0), 400, 0);
        assertEquals(1, list.getChildCount());
        assertEquals(2, listener.getActiveNotifications().length);

        // a tap opens it and unlocks
        drag(list.getChildAt(0), 0, 0);
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(LockScreen.getShown());

        // "clear all" clears all
        lock = turnScreenOff(app);
        list = lock.findViewById(R.id.lock_notifications);
        assertEquals(2, list.getChildCount());
        // Clear all must empty both the list and the listener's active notifications.
        lock.findViewById(R.id.lock_clear_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
