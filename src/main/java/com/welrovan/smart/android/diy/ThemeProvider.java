/*
 * Reads what a theme package provides. getWallpaperName parses the "wallpaper" key from the
 * package's assets/theme.json, and getWallpaperId turns that name into a drawable id in the
 * package. The two public getters then load the drawable as a Drawable or a Bitmap. The public
 * methods catch all exceptions and return null, so a missing package, file, key or drawable look
 * the same to callers.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * What a theme package ships: the wallpaper drawable named by "wallpaper" in its assets/theme.json.
 */
public class ThemeProvider {

    public static String getWallpaperName(Context context, String packageName) {
        try (InputStream in = getResources(context, packageName).getAssets().open("theme.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // optString gives an empty string for a missing key, and that case is returned as
            // null.
            String name = new JSONObject(out.toString("UTF-8")).optString("wallpaper");
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getWallpaperDrawable(Context context, String packageName) {
        try {
            Resources res = getResources(context, packageName);
            // An id of 0 from getWallpaperId makes getDrawable throw, and the catch turns that
            // into null.
            return res.getDrawable(getWallpaperId(context, res, packageName));
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getWallpaperOfPackage(Context context, String packageName) {
        try {
            Resources res = getResources(context, packageName);
            return BitmapFactory.decodeResource(res, getWallpaperId(context, res, packageName));
        } catch (Exception e) {
            return null;
        }
    }

    private static int getWallpaperId(Context context, Resources res, String packageName) {
        String name = getWallpaperName(context, packageName);
        // No name gives 0, the same id that getIdentifier returns for a name it cannot find.
        return name == null ? 0 : res.getIdentifier(name, "drawable", packageName);
    }

    static Resources getResources(Context context, String packageName) throws Exception {
        // The app's own package is read from its own resources; any other package is looked up
        // through PackageManager, which throws when that package is not installed.
        if (packageName.equals(context.getPackageName())) return context.getResources();
        return context.getPackageManager().getResourcesForApplication(packageName);
    }
}
