package com.welrovan.smart.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start();
    }

    public void start() {
        startActivity(new Intent(this, Launcher.class));
        finish();
    }

    // Storage only.
    public void requestPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 986);
    }
}
