package com.welrovan.smart.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.inmobi.sdk.InMobiSdk;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.utils.AppOpenManager;

import java.io.File;

public class LauncherApplication extends Application {

    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    public static boolean isProInstalled;
    public static boolean hasInMobiInititalized;
    private final AppOpenManager appOpenManager = new AppOpenManager(this);

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        LockSetting.init(this);
        SearchSettings.init(this);
        ThemeHelper.get().reset(this);
        ScreenRecieverService.startService(this);
        isProInstalled = Utilities.isPackageInstalled(this, PRO_PACKAGE);
        initAds();
        initNews();
        initCrashReports();
    }

    // Ads: none with the pro app installed.
    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled;
    }

    public static boolean SHOW_ADMOB() {
        return LAUNCHER_SHOW_ADS();
    }

    // The app-open ad, only where ads may show.
    public void showOpenAd(AppOpenManager.OnAdDismissListener listener) {
        if (LAUNCHER_SHOW_ADS()) appOpenManager.showOpenAd(listener);
    }

    public void dismissOpenAd() {
        appOpenManager.hideAd();
    }

    private void initAds() {
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", null, error -> hasInMobiInititalized = error == null);
    }

    private void initNews() {
        MobiTechApiServiceImpl.get().initApplication(this);
        NewsLayout.initTaboola();
    }

    // A crash is written to the crash folder, reported and the app restarted; the report of the
    // last one is sent at the next start. Then the country and the game config are fetched.
    private void initCrashReports() {
        File crashDir = new File(getFilesDir(), "crash");
        crashDir.mkdirs();
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, crashDir.getAbsolutePath(), Crash.API._URL_BASE_V2));
        Crash.onStart(this, crashDir);
        Crash.checkCountry(this);
    }

    // The games show when the stored config enables them and names their page.
    public static boolean showGameZop(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        return prefs.getBoolean("enable", true) && prefs.getString("url", "").startsWith("http");
    }
}
