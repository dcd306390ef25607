package com.welrovan.smart.android;

import android.app.Activity;
import android.os.Bundle;

public class Launcher extends Activity {

    public static boolean mShouldReloadSearch;
    public static boolean mIsWallpaperChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
    }

    @Override
    public void onBackPressed() {
        // The home screen stays; Back does not leave it.
    }
}
