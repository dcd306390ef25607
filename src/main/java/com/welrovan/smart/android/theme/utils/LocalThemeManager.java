/*
 * Builds the list of installed themes from the ThemeUtils map of package name to install time. For
 * each package it reads assets/theme.json and overlays fields such as version, time and download
 * link. External themes are sorted by a fixed priority order, and then the host app's own default
 * theme is put at the front. getInstalled turns the same list into JSON strings, and
 * getInstalledThemesByPackage searches it linearly, so both rebuild the whole list on each call.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalThemeManager {
    private LocalThemeManager() {
        throw new IllegalStateException("Can't create object");
    }

    public static ThemePojo getInstalledThemesByPackage(Context context, String packageName) {
        for (ThemePojo themePojo : getInstalledThemes(context)) {
            if (themePojo.getPackageName().equals(packageName)) return themePojo;
        }
        return null;
    }

    public static ArrayList<ThemePojo> getInstalledThemes(Context context) {
        // Package of the applied theme; the comparator uses it to lift that theme above others.
        String currentTheme = ThemeUtils.get().getThemePackage(context);
        ArrayList<ThemePojo> list = new ArrayList<>();
        HashMap<String, Long> hashMap = ThemeUtils.get().getAll();
        for (String packageName : hashMap.keySet()) {
            // The host package and its .beta variant are skipped here because the host's own theme
            // is added separately by getMyTheme.
            if (packageName == null || packageName.equals(context.getPackageName()) || packageName.equals(context.getPackageName() + ".beta"))
                continue;
            // A package whose ThemePojo cannot be built comes back null and is left out; for
            // example, this happens when its theme.json lacks name, urlThumb or screens.
            ThemePojo pojo = getExternalCMMTheme(context, packageName, hashMap.get(packageName));
            if (pojo != null) {
                list.add(pojo);
            }
        }
        try {
            // Any exception from the sort is swallowed, and the list is used in whatever order it
            // then has.
            Collections.sort(list, sortLocalThemes(currentTheme, context.getPackageName()));
        } catch (Exception e) {}
        // Reversing, appending and reversing again puts the default theme first while keeping the
        // sorted order of the rest: [B, C] becomes [C, B], then [C, B, D], then [D, B, C].
        Collections.reverse(list);
        ThemePojo defaultTheme = getMyTheme(context);
        if (defaultTheme != null) list.add(defaultTheme);
        Collections.reverse(list);
        return list;
    }

    public static ArrayList<String> getInstalled(Context context) {
        ArrayList<ThemePojo> list = getInstalledThemes(context);
        ArrayList<String> names = new ArrayList<String>();
        for (ThemePojo pojo : list) {
            names.add(pojo.toJSonString());
        }
        return names;
    }

    /**
     * The order is: the fixed package com.welrovan.smart.android first, then the host package,
     * then the applied theme, then the newer install time, then package names in descending
     * collation order. Each rule is checked in both directions, so two themes that tie on it fall
     * through to the next rule.
     */
    private static Comparator<ThemePojo> sortLocalThemes(final String currentTheme, final String myPackage) throws IllegalArgumentException {
        final Collator instance = Collator.getInstance();
        return new Comparator<ThemePojo>() {
            @Override
            public int compare(ThemePojo pojo, ThemePojo pojo2) {
                if (pojo.getPackageName().equals("com.welrovan.smart.android") && !pojo2.getPackageName().equals("com.welrovan.smart.android")) {
                    return -1;
                }
                if (!pojo.getPackageName().equals("com.welrovan.smart.android") && pojo2.getPackageName().equals("com.welrovan.smart.android")) {
                    return 1;
                }
                if (pojo.getPackageName().equals(myPackage) && !pojo2.getPackageName().equals(myPackage)) {
                    return -1;
                }
                if (!pojo.getPackageName().equals(myPackage) && pojo2.getPackageName().equals(myPackage)) {
                    return 1;
                }
                if (pojo.isApplied(currentTheme) && !pojo2.isApplied(currentTheme)) {
                    return -1;
                }
                if (!pojo.isApplied(currentTheme) && pojo2.isApplied(currentTheme)) {
                    return 1;
                }
                // Example: times 2000 and 1000 give a difference of 1000, which is greater than 0,
                // so the theme installed at 2000 sorts first.
                long compare = pojo.getTime() - pojo2.getTime();
                if (compare > 0) {
                    return -1;
                }
                if (compare < 0) {
                    return 1;
                }
                // The arguments are swapped so that names sort in reverse, for example b before a.
                return instance.compare(pojo2.getPackageName(), pojo.getPackageName());
            }
        };
    }

    /**
     * Uses the host app's theme.json if readable, or an empty object if not, and forces id 0, the
     * name, the current time and the host package on top. If urlThumb or screens are missing, the
     * ThemePojo constructor throws and null is returned, so getInstalledThemes adds no default
     * entry.
     */
    public static ThemePojo getMyTheme(Context context) {
        try {
            JSONObject json = new JSONObject();
            try {
                String js = readAssetFile(context.getAssets());
                if (js != null) json = new JSONObject(js);
            } catch (Exception e) {
                e.printStackTrace();
                json = new JSONObject();
            }
            json.put(ThemePojo.KEY_ID, 0);
            json.put(ThemePojo.KEY_VERSION, ThemeUtils.get().getVersionCode(context, context.getPackageName()));
            json.put(ThemePojo.KEY_NAME, "Default Theme");
            json.put(ThemePojo.KEY_TIME, System.currentTimeMillis());
            json.put(ThemePojo.KEY_PACKAGE, context.getPackageName());
            json.put(ThemePojo.KEY_DOWNLOADS, 0);
            json.put(ThemePojo.KEY_DL_LINK, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            json.put(ThemePojo.KEY_TAGS, new JSONArray());
            return new ThemePojo(json);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Works like getMyTheme but for another package: id -1 marks it as a resource theme, the time
     * comes from the install map, and the name must come from that package's theme.json. Any
     * failure to build the object yields null.
     */
    private static ThemePojo getExternalCMMTheme(Context context, String packageName, long timeInstal) {
        try {
            JSONObject json = new JSONObject();
            try {
                Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                String js = readAssetFile(res.getAssets());
                if (js != null) json = new JSONObject(js);
            } catch (Exception e) {
                e.printStackTrace();
                json = new JSONObject();
            }
            json.put(ThemePojo.KEY_VERSION, ThemeUtils.get().getVersionCode(context, packageName));
            json.put(ThemePojo.KEY_ID, -1);
            json.put(ThemePojo.KEY_TIME, timeInstal);
            json.put(ThemePojo.KEY_PACKAGE, packageName);
            json.put(ThemePojo.KEY_DOWNLOADS, 0);
            json.put(ThemePojo.KEY_DL_LINK, "https://play.google.com/store/apps/details?id=" + packageName);
            json.put(ThemePojo.KEY_TAGS, new JSONArray());
            return new ThemePojo(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the text of theme.json from the given asset manager, read line by line with a
     * newline after each line. A missing file throws IOException, which both callers catch and
     * treat as an empty object.
     */
    public static String readAssetFile(AssetManager manager) throws IOException {
        InputStream file = manager.open("theme.json");
        StringBuilder buf = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(file));
        String str;
        while ((str = in.readLine()) != null) {
            buf.append(str);
            buf.append('\n');
        }
        in.close();
        return buf.toString();
    }
}
