package com.welrovan.smart.android;

import android.app.Application;

import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.SearchSettings;

public class LauncherApplication extends Application {

    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    public static boolean isProInstalled;

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        LockSetting.init(this);
        SearchSettings.init(this);
        isProInstalled = Utilities.isPackageInstalled(this, PRO_PACKAGE);
        initNews();
    }

    private void initNews() {
        MobiTechApiServiceImpl.get().initApplication(this);
        NewsLayout.initTaboola();
    }
}
