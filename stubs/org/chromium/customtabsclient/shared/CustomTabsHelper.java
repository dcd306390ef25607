/*
 * Stand-in for the custom-tabs-client sample's shared helper (not served by any registry): picks
 * the browser package that can show a Custom Tab.
 */
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

public class CustomTabsHelper {

    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome"};

    /** The default browser when it serves Custom Tabs, else the first one that does; null when none does. */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultInfo = pm.resolveActivity(view, 0);
        String defaultPackage = defaultInfo == null || defaultInfo.activityInfo == null ? null : defaultInfo.activityInfo.packageName;
        String first = null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(view, 0);
        for (ResolveInfo info : browsers) {
            String pkg = info.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            if (pm.resolveService(service, 0) == null) continue;
            if (pkg.equals(defaultPackage)) return pkg;
            if (first == null) first = pkg;
        }
        return first;
    }

    public static boolean isChromeInstalled(Context context) {
        for (String pkg : CHROME_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // next one
            }
        }
        return false;
    }
}
