/*
 * Wraps the app's default SharedPreferences for search options, with one shared instance set by
 * init. It offers typed accessors for the keyboard options and the excluded-app set, and also
 * exposes the raw preferences and an editor, so other code can read and write keys of its own,
 * such as per-provider flags, in the same file.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchSettings {

    private static SearchSettings sInstance;
    private final SharedPreferences mPrefs;

    private SearchSettings(Context context) {
        // Uses the default preferences file, so it shares its keys with any other code that reads
        // that file.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        sInstance = new SearchSettings(context.getApplicationContext());
    }

    public static SearchSettings get() {
        return sInstance;
    }

    public SharedPreferences getDefaultPreferences() {
        return mPrefs;
    }

    /**
     * Each call returns a new editor, and its changes are saved only when the caller applies or
     * commits them.
     */
    public SharedPreferences.Editor getDefaultPreferencesEditor() {
        return mPrefs.edit();
    }

    public boolean getBool(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public boolean displayKeyboardOnStart() {
        return mPrefs.getBoolean("display_keyboard", true);
    }

    public void setDisplayKeyboardOnStart(boolean value) {
        mPrefs.edit().putBoolean("display_keyboard", value).apply();
    }

    public boolean isEnabledKeyboardWorkaround() {
        // The keyboard workaround is off by default, and showing the keyboard on start is on by
        // default.
        return mPrefs.getBoolean("keyboard_workaround", false);
    }

    public void setIsEnabledKeyboardWorkaround(boolean value) {
        mPrefs.edit().putBoolean("keyboard_workaround", value).apply();
    }

    // The packages hidden from search results; an empty list clears them.
    public void excludeAppInSearch(Context context, List<String> packages) {
        // Stored as a set, so duplicate names collapse and the list's order is lost.
        mPrefs.edit().putStringSet("excluded_apps", new HashSet<>(packages)).apply();
    }

    public Set<String> getExcludedApps() {
        // A copy, so callers can change it without touching the set SharedPreferences returns.
        return new HashSet<>(mPrefs.getStringSet("excluded_apps", new HashSet<String>()));
    }
}
