package com.welrovan.smart.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.DialogUtils;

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
        onStartChecks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pack = DialogUtils.getRateThemePackage(this);
        if (pack != null) DialogUtils.showThemeRateDialog(this, pack);
    }

    // The start-up prompts: on the first load the set-default cling (then a boost), after that
    // the welcome wizard's checks.
    private void onStartChecks() {
        if (getSharedPreferences("_welcome", MODE_PRIVATE).getLong("launch_count", 0) == 0) {
            DialogUtils.showDefaultFirstDialog(this);
        }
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
        mWorkspace.addShortcut(R.id.shortcut_boost, new ShortcutInfo(getString(R.string.home_boost), R.drawable.ic_home_boost, null), mIconCache, this);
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

    // Boost: ends the other apps' background processes, then measures the memory freed a second
    // later; it shows in the result panel (a rate prompt or an ad under it), or nothing freed
    // in the ripple. Without ads the rate prompt is a dialog.
    public void boost() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(getPackageName())) {
                am.killBackgroundProcesses(app.packageName);
            }
        }
        new Handler().postDelayed(() -> {
            ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(after);
            long freed = Math.max(0, after.availMem - before.availMem) / (1024 * 1024);
            View from = mWorkspace.findViewById(R.id.shortcut_boost);
            boolean rate = CleanWizard.onCleanCompleted(this, freed, true);
            if (freed > 0) {
                CleanWizard.showBoostResult(this, getString(R.string.home_boost_freed, freed), rate, from);
                if (rate && !LauncherApplication.LAUNCHER_SHOW_ADS()) DialogUtils.showRateDialog(this);
            } else {
                CleanWizard.showBoostRipple(this, getString(R.string.home_boost_done), from);
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shortcut_boost) {
            boost();
            return;
        }
        ShortcutInfo info = (ShortcutInfo) v.getTag();
        if (info.intent != null) Utilities.startActivitySafely(this, info.intent);
    }
}
