/*
 * Reads and writes app-wide values in the "app_settings" preferences file through one shared
 * instance: the recovery passcode and pattern, the theme package with its change time, the desktop
 * weather flag, the hidden apps, and plain ints by key. init must run before get(), which returns
 * null until then. Setters use apply(), so each write returns at once and is saved in the
 * background.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import com.welrovan.smart.android.BuildConfig;

public class AppSettings {

    /**
     * Null until init runs; every static get() call depends on it.
     */
    private static AppSettings sInstance;
    private final SharedPreferences mPrefs;

    private AppSettings(Context context) {
        mPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The instance keeps the application context rather than the caller's, so it can outlive
        // any one activity.
        sInstance = new AppSettings(context.getApplicationContext());
    }

    public static AppSettings get() {
        return sInstance;
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    // null while no recovery passcode is set.
    public String getRecoveryPasscode() {
        return mPrefs.getString("recovery_passcode", null);
    }

    // null while no recovery pattern is set.
    public String getRecoveryPattern() {
        return mPrefs.getString("recovery_pattern", null);
    }

    public void setRecoveryPasscode(String passcode) {
        mPrefs.edit().putString("recovery_passcode", passcode).apply();
    }

    public void setRecoveryPattern(String sha1) {
        mPrefs.edit().putString("recovery_pattern", sha1).apply();
    }

    // The current theme's package; this app's own package is the built-in default theme.
    public String getThemePackage() {
        return mPrefs.getString("theme_package", BuildConfig.APPLICATION_ID);
    }

    public void setThemePackage(String packageName) {
        // The theme and its change time go in one edit, so getLastThemeChange always matches the
        // latest setThemePackage.
        mPrefs.edit().putString("theme_package", packageName)
                .putLong("last_theme_change", System.currentTimeMillis()).apply();
    }

    public long getLastThemeChange() {
        // Returns 0 if the theme has never been changed.
        return mPrefs.getLong("last_theme_change", 0);
    }

    public boolean isDesktopWeatherInfo() {
        // The weather info is on by default.
        return mPrefs.getBoolean("desktop_weather_info", true);
    }

    // The packages hidden from the home screen's app list.
    public Set<String> getHiddenApps() {
        // The copy lets callers change the returned set freely; SharedPreferences forbids changing
        // the set that getStringSet returns.
        return new HashSet<>(mPrefs.getStringSet("hidden_apps", new HashSet<String>()));
    }

    public void setHiddenApps(Set<String> packages) {
        // The set is copied before it is stored, so later changes to the caller's set are not
        // written.
        mPrefs.edit().putStringSet("hidden_apps", new HashSet<>(packages)).apply();
    }

    public void setDesktopWeatherInfo(boolean show) {
        mPrefs.edit().putBoolean("desktop_weather_info", show).apply();
    }
}
