package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.blur.BlurImageTask;

/** The device wallpaper changed: the blurred copies are made again from it. */
public class WallpaperChangedReceiver extends BroadcastReceiver {

    // The theme package whose wallpaper was just set, or null for the current theme's.
    public static String mWallpaperPackage;
    // True while the change comes from this app setting a theme wallpaper.
    public static boolean mIsMyWallaper;

    @Override
    public void onReceive(Context context, Intent intent) {
        new BlurImageTask(context).execute(false);
    }
}
