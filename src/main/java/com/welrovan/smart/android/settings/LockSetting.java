/*
 * Holds the lock screen's options in the "lock_settings" preferences file through one shared
 * instance set by init: whether the lock is on, which lock mode is used, vibration, notifications
 * and the passcode length. Each getter supplies its own default, and each setter writes one key
 * with apply().
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class LockSetting {

    /**
     * Values stored under "lock_mode"; MODE_NONE is the default when nothing is stored.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_PASSCODE = 1;
    public static final int MODE_PATTERN = 2;

    private static LockSetting sInstance;
    private final SharedPreferences mPrefs;

    private LockSetting(Context context) {
        mPrefs = context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sInstance = new LockSetting(context.getApplicationContext());
    }

    public static LockSetting get() {
        return sInstance;
    }

    public boolean isLockScreenEnable() {
        // The lock screen is off until it is turned on.
        return mPrefs.getBoolean("lock_screen_enable", false);
    }

    public int getLockMode() {
        return mPrefs.getInt("lock_mode", MODE_NONE);
    }

    public boolean isVibrationEnabled() {
        // Vibration and notifications both default to on.
        return mPrefs.getBoolean("vibration", true);
    }

    public boolean isNotificationEnabled() {
        return mPrefs.getBoolean("notification", true);
    }

    public int getPasscodeLength() {
        // The default of 4 matches the length PasscodeLockLayout starts with.
        return mPrefs.getInt("passcode_length", 4);
    }

    public void setLockScreenEnable(boolean enable) {
        mPrefs.edit().putBoolean("lock_screen_enable", enable).apply();
    }

    public void setLockMode(int mode) {
        mPrefs.edit().putInt("lock_mode", mode).apply();
    }

    public void setVibrationEnabled(boolean enable) {
        mPrefs.edit().putBoolean("vibration", enable).apply();
    }

    public void setNotificationEnabled(boolean enable) {
        mPrefs.edit().putBoolean("notification", enable).apply();
    }

    public void setPasscodeLength(int length) {
        mPrefs.edit().putInt("passcode_length", length).apply();
    }
}
