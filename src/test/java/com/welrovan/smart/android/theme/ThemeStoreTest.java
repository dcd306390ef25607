package com.welrovan.smart.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server goes away; the app's addresses still point at its port, where nothing answers. */
    void offline() {
        String url = server.url();
        server.stop();
        System.setProperty(Hosts.PROPERTY, url);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Result implements RequestServiceImpl.IThemeLoadListener {
        AppModel launcher;
        HashMap<Integer, ArrayList<String>> themes;
        ArrayList<CatItem> categories;
        ArrayList<String> error;

        public void setResult(AppModel launcher, HashMap<Integer, ArrayList<String>> themes, ArrayList<CatItem> categories, boolean hasUpdate) {
            this.launcher = launcher;
            this.themes = themes;
            this.categories = categories;
        }

        public void onError(String msg, ArrayList<String> onlyInstalled) {
            error = onlyInstalled;
        }
    }

    Result load() throws InterruptedException {
        Result result = new Result();
        RequestServiceImpl.get().loadThemes(app, result);
        waitFor(() -> result.themes != null || result.error != null);
        return result;
    }

    @Test
    public void catalogueMergesItsNextPageAndIsStoredForOffline() throws Exception {
        Result result = load();
        assertEquals(12, result.themes.get(0).size());
        assertEquals(4, result.themes.get(1).size());
        assertEquals(5, result.themes.get(2).size());
        assertEquals(4, result.categories.size());
        assertEquals("Smart Launcher", result.launcher.getName());

        offline();
        Result offline = load();
        assertNotNull(offline.themes);
        assertEquals(12, offline.themes.get(0).size());
    }
}
