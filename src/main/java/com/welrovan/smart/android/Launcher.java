package com.welrovan.smart.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welrovan.smart.android.config.HomeUtils;

public class Launcher extends Activity implements View.OnClickListener {

    public static boolean mShouldReloadSearch;
    public static boolean mIsWallpaperChanged;

    private Workspace mWorkspace;
    private IconCache mIconCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setupWorkspace();
        onSetDefault(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSetDefault(intent);
    }

    @Override
    public void onBackPressed() {
        // The home screen stays; Back does not leave it.
    }

    // The home screen: its shortcuts; a tap starts the shortcut's intent.
    private void setupWorkspace() {
        mIconCache = new IconCache(this);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.addShortcut(R.id.shortcut_themes, new ShortcutInfo(getString(R.string.home_themes), R.drawable.ic_home_themes, null), mIconCache, this);
        mWorkspace.addShortcut(R.id.shortcut_settings, new ShortcutInfo(getString(R.string.home_settings), R.drawable.ic_home_settings, null), mIconCache, this);
        mWorkspace.addShortcut(R.id.shortcut_weather, new ShortcutInfo(getString(R.string.home_weather), R.drawable.ic_home_weather, null), mIconCache, this);
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    // The set-default reminder's tap opens the home picker.
    private void onSetDefault(Intent intent) {
        if (intent != null && intent.getIntExtra("setDefault", 0) == 1) {
            intent.removeExtra("setDefault");
            HomeUtils.selectHome(this, Launcher.class);
        }
    }

    // The lock screen's notifications need this app's notification listener.
    public void onNotificationAccess() {
        Utilities.startActivitySafely(this, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    @Override
    public void onClick(View v) {
        ShortcutInfo info = (ShortcutInfo) v.getTag();
        if (info.intent != null) Utilities.startActivitySafely(this, info.intent);
    }
}
