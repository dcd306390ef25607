package com.welrovan.smart.android.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.welrovan.smart.android.Utilities;

public class HomeUtils {

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    // True when HOME resolves to this app, that is when the user picked it as the default home.
    public static boolean isDefaultSet(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    // Lets the user pick the default home: the system's home settings, else the HOME chooser. Back
    // returns to the screen that asked (cls).
    public static void selectHome(Activity activity, Class<?> cls) {
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = Intent.createChooser(homeIntent(), null);
        }
        Utilities.startActivitySafely(activity, intent);
    }

    // A new HOME candidate resets the chosen default: the home alias appears and goes again, so
    // the next HOME press asks which home to use.
    public static void cleanHome(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName alias = new ComponentName(context.getPackageName(), context.getPackageName() + ".HomeAlias");
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
