package com.welrovan.smart.android.diy;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.WallpaperChangedReceiver;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * The current theme: the package that AppSettings names (this app's own package is the default
 * theme), its colours and its wallpaper.
 */
public class ThemeHelper {

    private static final ThemeHelper sInstance = new ThemeHelper();

    private Context mContext;
    private String mPackage;
    private Theme mTheme = new Theme(null, null);

    public static ThemeHelper get() {
        return sInstance;
    }

    /** Loads the current theme again; a theme package that is gone gives the default theme. */
    public void reset(Context context) {
        mContext = context.getApplicationContext();
        mPackage = AppSettings.get().getThemePackage();
        try {
            mTheme = new Theme(ThemeProvider.getResources(mContext, mPackage), mPackage);
        } catch (Exception e) {
            mPackage = mContext.getPackageName();
            mTheme = new Theme(mContext.getResources(), mPackage);
        }
    }

    public Theme getTheme() {
        return mTheme;
    }

    public Drawable getWallpaperDrawable() {
        return ThemeProvider.getWallpaperDrawable(mContext, mPackage);
    }

    public Bitmap getThemeWallpaper() {
        return ThemeProvider.getWallpaperOfPackage(mContext, mPackage);
    }

    /** Sets the device wallpaper, marked as this app's own so the blur takes it from the theme. */
    public static void setWallpaper(Context context, Bitmap bitmap) {
        WallpaperChangedReceiver.mIsMyWallaper = true;
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
        } catch (Exception e) {
            WallpaperChangedReceiver.mIsMyWallaper = false;
        }
    }

    public static class Theme {
        private final Resources mResources;
        private final String mPackage;

        Theme(Resources resources, String packageName) {
            mResources = resources;
            mPackage = packageName;
        }

        /** The theme package's colour resource of that name, or the default. */
        public int getColor(String key, int defaultColor) {
            int id = mResources == null ? 0 : mResources.getIdentifier(key, "color", mPackage);
            return id == 0 ? defaultColor : mResources.getColor(id);
        }
    }
}
