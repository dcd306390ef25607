/*
 * Shows the about screen with the app's version name, read from the package manager and placed
 * into a formatted string.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.welrovan.smart.android.R;

/**
 * The app's name and version.
 */
public class AboutusActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        // Stays empty if the lookup fails, so the screen still shows the version line with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.text_version)).setText(getString(R.string.about_version, version));
    }
}
