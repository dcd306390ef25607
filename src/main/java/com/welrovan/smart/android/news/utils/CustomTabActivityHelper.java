package com.welrovan.smart.android.news.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class CustomTabActivityHelper {

    /** The package of a browser that offers Custom Tabs, or null. */
    public static String getCustomTabsPackage(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }

    /** True when the URL is a web page and a Custom Tabs browser is there to show it. */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent customTabsIntent, String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
        return CustomTabsHelper.getPackageNameToUse(activity) != null;
    }

    /**
     * Opens the page in a Custom Tab. Returns true when no tab opened, so that the caller shows the
     * page itself.
     */
    public static boolean openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        if (uri == null || !canChromeTabOpen(activity, customTabsIntent, uri.toString())) return true;
        try {
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(activity));
            customTabsIntent.launchUrl(activity, uri);
            return false;
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }
}
