/*
 * Starts the app as its launcher icon would and checks that it lands on a visible home screen,
 * with LauncherApplication as its application and isProInstalled false.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIconOpensTheHomeScreen() throws Exception {
        Launcher launcher = Screens.startApp().get();
        assertTrue(launcher.getApplication() instanceof LauncherApplication);
        assertTrue(launcher.findViewById(R.id.launcher).isShown());
        assertEquals(false, LauncherApplication.isProInstalled);
    }
}
