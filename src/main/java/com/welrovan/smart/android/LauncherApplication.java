package com.welrovan.smart.android;

import android.app.Application;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.SearchSettings;
import com.inmobi.sdk.InMobiSdk;

public class LauncherApplication extends Application {

    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    public static boolean isProInstalled;
    public static boolean hasInMobiInititalized;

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
    }

    // Ads: none with the pro app installed.
    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled;
    }

    public static boolean SHOW_ADMOB() {
        return LAUNCHER_SHOW_ADS();
    }

    private void initAds() {
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", null, error -> hasInMobiInititalized = error == null);
    }

    private void initNews() {
        MobiTechApiServiceImpl.get().initApplication(this);
        NewsLayout.initTaboola();
    }
}
