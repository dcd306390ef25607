/*
 * Static helpers shared by the activities: checking whether a package is installed, the read flag
 * of the layout row's "new" badge, opening the Facebook page in its app or a browser, detecting a
 * navigation bar, and starting activities without crashing when no app can handle the intent.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.welrovan.smart.android.news.api.MobiTechInterface;

public final class Utilities {

    public static final String FACEBOOK_PAGE = "https://www.facebook.com/welrovan.smart.launcher";

    public static boolean isNetworkAvailable(Context context) {
        return MobiTechInterface.isNetworkAvailable(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package data. Only a failed lookup, NameNotFoundException,
            // means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The "new" badge of the layout row shows until the user has seen it once.
    public static boolean newLayoutIcon(Context context) {
        // A missing key reads as false, so the badge shows until markReadLayoutIcon stores true.
        return !context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("layout_icon_read", false);
    }

    public static void markReadLayoutIcon(Context context) {
        // apply() writes to disk in the background, but reads in this process see true at once.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("layout_icon_read", true).apply();
    }

    public static void openFacebookApp(Activity activity) {
        // Starts the activity directly, not through startActivitySafely, so
        // ActivityNotFoundException reaches the caller when no app handles the fb scheme.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_PAGE)));
    }

    public static void openFbInBrowser(Activity activity) {
        startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)));
    }

    // True when the real screen is larger than the usable one, that is when a navigation bar takes room.
    public static boolean hasSoftKeys(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // For example, a real size of 1080x2400 and a usable size of 1080x2274 differ by 126 rows,
        // which returns true; equal sizes return false.
        return real.widthPixels - usable.widthPixels > 0 || real.heightPixels - usable.heightPixels > 0;
    }

    /**
     * Returns whether the start succeeded. A missing handler or a refused start shows a short
     * toast and returns false instead of throwing.
     */
    public static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
