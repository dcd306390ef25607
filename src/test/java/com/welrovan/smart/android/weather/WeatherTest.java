/*
 * Exercises the weather screen, its loader and the home-screen weather chip under Robolectric
 * against local HTTP servers. setUp starts a StubServer and clears the static
 * WeatherActivity.isWeatherChanged; tearDown stops the server and restores the US locale. Loads
 * finish asynchronously, so tests poll with waitFor, which idles the main looper between checks.
 * cacheParis seeds the preference files that hold a cached answer and its time, and setOnline
 * toggles the default network. Location is driven through the LocationManager shadow, and a shadow
 * makes Play services' location-settings check succeed.
 */
package com.welrovan.smart.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.android.weather.common.Utils;
import com.welrovan.smart.android.weather.model.WeatherResult;
import com.welrovan.smart.android.weather.util.WeatherApi;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        // The flag is static and outlives a test, so it is reset here; the unit-switch test
        // expects it true afterwards.
        WeatherActivity.isWeatherChanged = false;
    }

    @After
    public void tearDown() {
        // refreshLoadsTheDevicesPlace sets the default locale to German, so it is restored here
        // for later tests.
        Locale.setDefault(Locale.US);
        mServer.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so posted
     * callbacks can run. It does not fail on timeout; that is left to the caller's assertions. The
     * final idle runs whatever was posted once the condition held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks the default network active or not in the ConnectivityManager shadow; tests pass false
     * to take the offline paths.
     */
    static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(online);
    }

    /** A cached answer as the server sends it: clear sky by day at Paris, 68 °F, 1020 hPa. */
    static void cacheParis(long lastUpdate) {
        // Sunrise an hour ago and sunset an hour ahead place the cached answer in daytime, which
        // the day-glyph assertion relies on.
        long now = System.currentTimeMillis() / 1000;
        String json = "{\"weather\":[{\"id\":800,\"main\":\"Clear\",\"icon\":\"01d\"}],\"main\":{\"temp\":68,\"humidity\":40,"
                + "\"pressure\":1020},\"wind\":{\"speed\":10,\"deg\":90},\"clouds\":{\"all\":0},\"sys\":{\"country\":\"FR\","
                + "\"sunrise\":" + (now - 3600) + ",\"sunset\":" + (now + 3600) + "},\"name\":\"Paris\",\"coord\":{\"lat\":48.86,\"lon\":2.35}}";
        Context context = RuntimeEnvironment.getApplication();
        // The answer and coordinates go to "_weather" and the time also to "weather_pref". Callers
        // pass lastUpdate in milliseconds from System.currentTimeMillis().
        context.getSharedPreferences("_weather", Context.MODE_PRIVATE).edit().putString("open_json", json)
                .putLong("last_update", lastUpdate).putFloat("latitude", 48.86f).putFloat("longitude", 2.35f).commit();
        context.getSharedPreferences("weather_pref", Context.MODE_PRIVATE).edit().putLong("last_update_time", lastUpdate).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until a city name is set, that is, until the first load has filled mWeather.
     */
    private static WeatherActivity openScreen() throws InterruptedException {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        waitFor(() -> activity.mWeather.getCityName() != null);
        return activity;
    }

    @Test
    public void screenShowsTheServersWeather() throws Exception {
        WeatherActivity activity = openScreen();
        String shown = Screens.text(activity.getWindow().getDecorView());
        // London, 5°, 1010.0 hPa and 7.4 m/s are what the screen shows for mServer's answer in
        // metric units, with no alert left showing.
        assertEquals("London, GB", text(activity, R.id.main_title));
        assertEquals("5°", text(activity, R.id.main_temperature));
        // the server's hPa stay hPa in metric
        assertTrue(shown, shown.contains("Pressure 1010.0 hPa"));
        assertTrue(shown, shown.contains("Wind 7.4 m/s"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nextOpenShowsTheCachedWeatherWithItsTime() throws Exception {
        long threeHoursAgo = System.currentTimeMillis() - 3 * 3600_000L;
        // Offline with a three-hour-old cache, the screen draws from the cache. The cached 68
        // shows as 20° since (68 − 32) × 5 / 9 = 20.
        cacheParis(threeHoursAgo);
        setOnline(false);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertEquals("Paris, FR", text(activity, R.id.main_title));
        assertEquals("20°", text(activity, R.id.main_temperature));
        // clear sky by day: the day glyph of the weather font
        assertEquals("\uf00d", text(activity, R.id.main_weather_icon));
        // The label is compared with the app's own formatting of the same time, so the test does
        // not depend on how relative times are worded.
        assertEquals(activity.getString(R.string.last_update_label, Utils.formatLastUpdateTime(activity, threeHoursAgo)),
                text(activity, R.id.main_last_update));
    }

    @Test
    public void offlineWithoutCacheShowsADialogThatCloses() {
        // Offline with nothing cached, the screen shows the no-internet message, and its positive
        // button finishes the activity.
        setOnline(false);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unitSwitchRedrawsInFahrenheit() throws Exception {
        WeatherActivity activity = openScreen();
        // The switch converts the shown values: 5 °C × 9/5 + 32 = 41°, 1010 hPa × 0.02953 ≈ 29.8
        // inHg, and 7.4 m/s × 2.237 ≈ 16.5 mph.
        activity.findViewById(R.id.chkState).performClick();
        String shown = Screens.text(activity.getWindow().getDecorView());
        assertEquals("41°", text(activity, R.id.main_temperature));
        assertTrue(shown, shown.contains("Pressure 29.8 inHg"));
        assertTrue(shown, shown.contains("Wind 16.5 mph"));
        assertTrue(WeatherActivity.isWeatherChanged);
    }

    /** Play services' location-settings check, which needs the device's services: here it always passes. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // Every method of the proxied SettingsClient returns a task already completed with
            // null. The tests using this shadow list com.google.android.gms.location as
            // instrumented so that Robolectric applies it.
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(), new Class[]{SettingsClient.class},
                    (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    @Test
    @Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
    public void refreshLoadsTheDevicesPlace() throws Exception {
        WeatherActivity activity = openScreen();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so successive refreshes reach first the permission branch and
        // then the location-off branch.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // permission denied: asked, then nothing
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The denial is sent with request code 0 and two denied results for the fine and coarse
        // pair; the unchanged London title shows nothing was reloaded.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("London, GB", text(activity, R.id.main_title));

        // location off: the alert opens the location settings
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_gps_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // The location-settings intent need not be the first activity started, so earlier ones are
        // drained. If none matches, started becomes null and the loop throws, failing the test.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));

        // location on: the fix's place loads, also where a comma is the decimal sign
        Locale.setDefault(Locale.GERMANY);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is stamped with the current time and fed after the refresh has asked for
        // updates. The wait ends only when the loaded answer names Paris, FR.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> "Paris, FR".equals(activity.mWeather.getCityName() + ", " + activity.mWeather.getCountryCode()));
        assertEquals("Paris, FR", text(activity, R.id.main_title));

        // the same place again: the refresh still fetches
        SharedPreferences cache = activity.getSharedPreferences("_weather", Context.MODE_PRIVATE);
        // Zeroing last_update means a positive value later proves a fresh fetch stored a new
        // answer, even though the fix is the same as before.
        cache.edit().putLong("last_update", 0).commit();
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> cache.getLong("last_update", 0) > 0);
        assertTrue(cache.getLong("last_update", 0) > 0);
    }

    @Test
    @Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
    public void leavingTheScreenWhileLocatingReleasesTheGps() throws Exception {
        // A fresh cache, both permissions and GPS on mean each refresh goes on to request GPS
        // updates, as the first assertion in the loop checks.
        cacheParis(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // left before the 30 s timeout and closed later, or closed before it; no fix comes
        for (boolean closedFirst : new boolean[]{false, true}) {
            ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
            controller.get().findViewById(R.id.refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            // Each pass pauses and stops the screen. The first pass destroys it only after idling
            // 31 s, past the 30 s timeout; the second destroys it before. Either way, no GPS
            // request may remain.
            controller.pause().stop();
            if (closedFirst) controller.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            if (!closedFirst) controller.destroy();
            assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        }
    }

    /** A load at Paris from a server that answers every request with this status and body: what the listener heard. */
    private static String loadFrom(int status, String body) throws Exception {
        // Port 0 binds a free port, read back through getAddress(). The handler answers every path
        // with the given status and body, then closes the exchange.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // A one-element array is used because the anonymous listener may only capture effectively
        // final locals. null means no answer yet and "error" an onError call; otherwise it holds
        // the city name, with " (cache)" when isCache was set.
        String[] heard = {null};
        WeatherApi.loadWeather(RuntimeEnvironment.getApplication(), WeatherApi.API.OPEN, false, true, 48.86, 2.35, new WeatherApi.WeatherListener() {
            public void onResponse(WeatherResult weather, String temperature, String icon, WeatherApi.API api, boolean isCache) {
                heard[0] = weather.getCityName() + (isCache ? " (cache)" : "");
            }

            public void onError(String message) {
                heard[0] = "error";
            }
        });
        waitFor(() -> heard[0] != null);
        server.stop(0);
        return heard[0];
    }

    @Test
    public void serverErrorsEndTheLoadWithTheCache() throws Exception {
        // Both runs end in onResponse from the three-hour-old cache rather than in onError, so the
        // listener hears "Paris (cache)".
        cacheParis(System.currentTimeMillis() - 3 * 3600_000L);
        // the key config fails with an error status
        assertEquals("Paris (cache)", loadFrom(404, "{\"cod\":404}"));
        // the rapid host stays rate-limited after the config was fetched again
        String keys = Base64.getEncoder().encodeToString("[{\"api\":\"k\",\"rapid\":true}]".getBytes(StandardCharsets.UTF_8));
        // Seeds APIS_VALUE with a Base64-encoded one-entry JSON list before the 429 run.
        RuntimeEnvironment.getApplication().getSharedPreferences("_weather", Context.MODE_PRIVATE).edit().putString("APIS_VALUE", keys).commit();
        assertEquals("Paris (cache)", loadFrom(429, "{\"cod\":429}"));
    }

    @Test
    public void searchFindsACityAndPickingItLoadsItsWeather() throws Exception {
        WeatherActivity activity = openScreen();
        activity.findViewById(R.id.search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_root).getVisibility());
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView list = activity.findViewById(R.id.search_recycler_view);
        search.setQuery("P", false);
        // A one-letter query lists nothing, and "pa" lists exactly one row after the asynchronous
        // search. The RecyclerView creates its rows only during layout, so it is measured and laid
        // out at 480×800 by hand before reading row 0.
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("pa", false);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Paris\nFR\n", Screens.text(row));
        // Picking the row hides the search panel and loads the city's weather.
        row.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_root).getVisibility());
        waitFor(() -> "Paris".equals(activity.mWeather.getCityName()));
        assertEquals("Paris, FR", text(activity, R.id.main_title));
    }

    @Test
    public void aFailedLoadLeavesNoDialog() throws Exception {
        cacheParis(System.currentTimeMillis());
        String address = mServer.url();
        // The server is stopped but its address stays in Hosts.PROPERTY. Loads to it then fail
        // while a fresh Paris cache exists, and the test checks that both the loading dialog and
        // the refresh spinner end up cleared.
        mServer.stop();
        System.setProperty(Hosts.PROPERTY, address);
        WeatherActivity activity = openScreen();
        activity.findViewById(R.id.search).performClick();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("tok", false);
        RecyclerView list = activity.findViewById(R.id.search_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertEquals("Tokyo, JP", text(activity, R.id.main_title));
    }

    @Test
    public void homeScreenChipFollowsTheSettingAndThePermission() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The chip follows desktop_weather_info in "app_settings"; with it false, the chip is
        // INVISIBLE after start.
        settings.edit().putBoolean("desktop_weather_info", false).commit();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<Launcher> controller = Screens.startApp();
        Launcher launcher = controller.get();
        WeatherLayout chip = launcher.findViewById(R.id.weather_layout);
        TextView temperature = chip.findViewById(R.id.temp_view);
        assertEquals(View.INVISIBLE, chip.getVisibility());

        settings.edit().putBoolean("desktop_weather_info", true).commit();
        // Pausing and resuming makes the Launcher pick up the changed setting; without location
        // permission the chip reads "No Permission".
        controller.pause().resume();
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals("No Permission", temperature.getText().toString());

        // a tap asks for the permission; the answer comes back through the home screen
        chip.performClick();
        // The chip's tap requests location under code 985. The result is delivered to the
        // launcher, which passes it on to the chip.
        assertEquals(985, shadowOf(launcher).getLastRequestedPermission().requestCode);
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launcher.onRequestPermissionsResult(985, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted but both providers off, the chip shows "No Location".
        assertEquals("No Location", temperature.getText().toString());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.51);
        here.setLongitude(-0.13);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        controller.pause().resume();
        // After a GPS fix near London and another resume, the chip's text ends in C and reads 5°C,
        // with a weather image set.
        waitFor(() -> temperature.getText().toString().endsWith("C"));
        assertEquals("5°C", temperature.getText().toString());
        assertTrue(((ImageView) chip.findViewById(R.id.image_cloud)).getDrawable() != null);

        // with the permission a tap opens the weather screen
        chip.performClick();
        // Now that permission is held, a tap starts WeatherActivity instead of requesting again.
        assertEquals(WeatherActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
