/*
 * Robolectric tests for the push path, in two flows. In the first, messages are built as bundles
 * and handed to MyFirebaseMessagingService on a worker thread, and the notification it posts is
 * read back from the shadow NotificationManager by polling while the main looper is idled. In the
 * second, the scheduled theme reminder alarm is fired, ThemeNotificationService runs on a worker
 * thread, and notification 109 is checked. Each test runs against a freshly started stub server,
 * which is stopped after the test.
 */
package com.welrovan.smart.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The action that a theme notification's tap intent must carry; openedTheme checks it before
     * reading the theme.
     */
    private static final String APPLY_THEME = "com.welrovan.smart.android.intent.action.APPLY_THEME";

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The catalogue that the process keeps names the image addresses of an earlier server.
        Field cached = ThemeUtils.class.getDeclaredField("localJSONTemp");
        // setAccessible lets reflection write the field whatever its visibility; the value is
        // cleared on the instance that ThemeUtils.get() returns.
        cached.setAccessible(true);
        cached.set(ThemeUtils.get(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A message as the messaging service receives it: data keys, and gcm.n.* for its notification block. */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs, so an odd count throws on the missing value:
        // with three arguments, i = 2 reads index 3 of a length-3 array.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(data);
    }

    /** The host hands messages to the service on a worker thread. */
    private Notification receive(RemoteMessage message) throws Exception {
        // Each call builds and creates a fresh service, so nothing carries over from an earlier
        // message; aPushWithoutImagesAfterOneWithImagesShowsNone passes its own instance to test
        // that case.
        return receive(Robolectric.buildService(MyFirebaseMessagingService.class).create().get(), message);
    }

    private Notification receive(MyFirebaseMessagingService service, RemoteMessage message) throws Exception {
        // The join waits at most 20 seconds; if the work is still running, the test goes on to
        // poll, and posted returns null when nothing appears. Every message is expected under
        // notification id 1.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join(20_000);
        return posted(1);
    }

    private Notification posted(int id) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
        // round so that work the service posted to the main thread gets to run.
        for (int i = 0; i < 200 && shadowOf(manager).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(manager).getNotification(id);
    }

    /** A theme of the stub catalogue. */
    private static JSONObject catalogueTheme() throws Exception {
        // Reads the stub server's catalogue file from disk and takes the first entry of its themes
        // array, so every test works with the same theme.
        String page = new String(Files.readAllBytes(new File(StubServer.DATA, "cmmlauncher/result.json").toPath()), StandardCharsets.UTF_8);
        return new JSONObject(page).getJSONArray("themes").getJSONObject(0);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so the
        // equality assertion reports the mismatch.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The detail screen that a tap opens, with the theme it is given. */
    private ThemePojo openedTheme(Notification notification) throws Exception {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(APPLY_THEME, tap.getAction());
        // resolveActivity returns null when nothing handles the intent, which fails the test with
        // a NullPointerException; otherwise the handling class name must end in
        // ThemeDetailActivity.
        assertTrue(context.getPackageManager().resolveActivity(tap, 0).activityInfo.name.endsWith("ThemeDetailActivity"));
        // The THEME extra carries the theme as a string, and ThemePojo is built from that string.
        return new ThemePojo(tap.getStringExtra("THEME"));
    }

    /**
     * gcm.n.title and gcm.n.body become the notification text, imgurl becomes the big picture and
     * imgicon the large icon, both taken from the first catalogue theme; a tap must open the
     * Launcher.
     */
    @Test
    public void aPushWithImagesPostsItsNotificationAndOpensTheLauncher() throws Exception {
        JSONObject theme = catalogueTheme();
        Notification notification = receive(message("gcm.n.e", "1", "gcm.n.title", "Fresh looks", "gcm.n.body", "Ten new themes",
                "imgurl", Hosts.url(theme.getString("promo")), "imgicon", Hosts.url(theme.getString("icon"))));
        assertEquals("Fresh looks", title(notification));
        assertEquals("Ten new themes", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * The same service instance receives a message with only image keys and then a plain one. The
     * second notification, posted under the same id 1, must carry neither picture nor large icon,
     * so images from one message must not leak into the next.
     */
    @Test
    public void aPushWithoutImagesAfterOneWithImagesShowsNone() throws Exception {
        JSONObject theme = catalogueTheme();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        receive(service, message("imgurl", Hosts.url(theme.getString("promo")), "imgicon", Hosts.url(theme.getString("icon"))));
        Notification plain = receive(service, message("gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Plain text"));
        assertEquals("News", title(plain));
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
        assertNull(plain.getLargeIcon());
    }

    /**
     * A message with only theme_package must fall back to the application name as its title, still
     * show a picture, and open that theme's detail screen on tap.
     */
    @Test
    public void aPushWithAThemePackageOpensThatThemesDetail() throws Exception {
        String pack = catalogueTheme().getString("packageName");
        Notification notification = receive(message("theme_package", pack));
        assertEquals(context.getString(R.string.application_name), title(notification));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(pack, openedTheme(notification).getPackageName());
    }

    /**
     * initNotification must leave an alarm scheduled, because fireReminder fires the next one.
     * After the first reminder, its package is saved in the _theme preferences under
     * packages_recommeded and no alarm remains. The delete intent must then schedule the next
     * alarm more than 4 days ahead (4 * 24 * 3600000 = 345600000 ms), and that reminder must pick
     * a different package.
     */
    @Test
    public void theReminderPostsARecommendedThemeOnceAndDismissingRearmsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ThemeNotificationReceiver.initNotification(context, 0);
        ThemePojo first = fireReminder(alarms);
        assertTrue(first.getTag().contains("RECOM"));
        assertTrue(context.getSharedPreferences("_theme", Context.MODE_PRIVATE)
                .getStringSet("packages_recommeded", null).contains(first.getPackageName()));
        assertNull(alarms.peekNextScheduledAlarm());

        posted(109).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 4 * 24 * 3600_000L);
        assertNotEquals(first.getPackageName(), fireReminder(alarms).getPackageName());
    }

    /** The alarm goes off: its broadcast starts the service, whose work runs on a worker thread. */
    private ThemePojo fireReminder(ShadowAlarmManager alarms) throws Exception {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cancelled just before this, so posted(109) waits for the new reminder
        // instead of returning the previous one. Idling delivers the alarm broadcast, whose
        // receiver must start ThemeNotificationService.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ThemeNotificationService.class.getName(), start.getComponent().getClassName());
        ThemeNotificationService service = Robolectric.buildService(ThemeNotificationService.class, start).create().get();
        // The started intent goes straight to onHandleIntent on a worker thread, with the same
        // 20-second bound as receive.
        Thread worker = new Thread(() -> service.onHandleIntent(start));
        worker.start();
        worker.join(20_000);
        Notification notification = posted(109);
        ThemePojo theme = openedTheme(notification);
        assertEquals(theme.getName(), title(notification));
        // Masking keeps only these two flags, so the check requires both auto-cancel and
        // only-alert-once and ignores any other flags.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE,
                notification.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        return theme;
    }
}
