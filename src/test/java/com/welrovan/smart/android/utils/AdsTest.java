package com.welrovan.smart.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welrovan.smart.android.LauncherApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void tearDown() {
        LauncherApplication.hasInMobiInititalized = false;
    }

    private static int inMobiLoads() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("InMobi").size();
    }

    @Test
    public void inMobiShowsNothingWhileItsSdkIsNotReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(LauncherApplication.hasInMobiInititalized);
        InMobiManager.instance().init(activity);
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(0, inMobiLoads());
    }

    @Test
    public void inMobiPreloadsAndEveryShowWithoutALoadedAdLoadsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherApplication.hasInMobiInititalized = true;
        InMobiManager.instance().init(activity);
        assertEquals(1, inMobiLoads());
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(2, inMobiLoads());
        assertFalse(InMobiManager.instance().show(activity));
        assertEquals(3, inMobiLoads());
    }
}
