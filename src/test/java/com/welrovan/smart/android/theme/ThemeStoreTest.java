package com.welrovan.smart.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.welrovan.smart.android.Screens;

import com.welrovan.smart.android.theme.adapter.ThemesAdapter;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import me.crosswall.lib.coverflow.core.PagerContainer;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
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
        assertEquals("Smart Launcher Home", result.launcher.getName());

        offline();
        Result offline = load();
        assertNotNull(offline.themes);
        assertEquals(12, offline.themes.get(0).size());
        // the stored catalogue hands on its own launcher
        List<AppModel> launcher = new ArrayList<>();
        ThemeUtils.get().getTopTheme(app, (model, top) -> launcher.add(model));
        assertEquals("Smart Launcher Home", launcher.get(0).getName());
    }

    static Intent themeIntent(Application app, String json) {
        return new Intent(ThemeUtils.THEME_ACTION_APPLY).setPackage(app.getPackageName()).putExtra("THEME", json);
    }

    /** Starts the screen the intent resolves to, as the system would, and waits for its lists. */
    static <T extends Activity> T start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        T activity = (T) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    static String json(String name) throws Exception {
        JSONObject page = new JSONObject(new String(Files.readAllBytes(new File(StubServer.DATA, "cmmlauncher/result.json").toPath()), StandardCharsets.UTF_8));
        JSONArray themes = page.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++)
            if (themes.getJSONObject(i).getString("name").equals(name)) return themes.getJSONObject(i).toString();
        throw new AssertionError(name);
    }

    static void installTheme(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // the theme package ships the same assets as this app's built-in theme
        ShadowPackageManager.resources.put(pkg, RuntimeEnvironment.getApplication().getResources());
        ComponentName apply = new ComponentName(pkg, pkg + ".Apply");
        pm.addActivityIfNotPresent(apply);
        IntentFilter filter = new IntentFilter(ThemeUtils.THEME_ACTION_APPLY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(apply, filter);
    }

    static List<View> menuItems(Activity activity) {
        List<View> items = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), SubActionButton.class, items);
        return items;
    }

    static <V extends View> void collect(View view, Class<V> type, List<View> out) {
        if (type.isInstance(view)) out.add(((ViewGroup) view).getChildAt(0));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    @Test
    public void detailPageShowsTheThemeAndItsActions() throws Exception {
        Activity detail = start(themeIntent(app, json("Ocean Theme")).putExtra("FROM", "STORE"));
        ShadowActivity shadow = shadowOf(detail);
        String shown = Screens.text(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ocean Theme\n4.7\n12000+\nDownload now"));
        assertTrue(shown, shown.contains("Forest Theme"));

        ViewPager screens = ((PagerContainer) detail.findViewById(R.id.pc_themes_detail)).getViewPager();
        assertEquals(3, screens.getAdapter().getCount());
        screens.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_fullview).getVisibility());
        detail.onBackPressed();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.frame_fullview).getVisibility());

        detail.findViewById(R.id.item_btn).performClick();
        assertEquals("market://details?id=com.welrovan.smart.theme.ocean", shadow.getNextStartedActivity().getDataString());

        detail.findViewById(R.id.btn_more).performClick();
        List<View> menu = menuItems(detail);
        assertEquals(2, menu.size());
        menu.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("market://details?id=com.welrovan.smart.theme.ocean", shadow.getNextStartedActivity().getDataString());
        detail.findViewById(R.id.btn_more).performClick();
        menuItems(detail).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ocean Theme"));

        detail.findViewById(R.id.btn_back).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(ThemeUtils.THEME_ACTION_VIEW, store.getAction());
        assertTrue(store.getBooleanExtra("from_theme", false));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void installedThemeOffersUpdateAndUninstall() throws Exception {
        installTheme("com.welrovan.smart.theme.ocean", 1);
        Activity detail = start(themeIntent(app, json("Ocean Theme")));
        assertEquals("Update", ((Button) detail.findViewById(R.id.item_btn)).getText().toString());
        // its own package's screenshots, not the catalogue's three
        assertEquals(2, ((PagerContainer) detail.findViewById(R.id.pc_themes_detail)).getViewPager().getAdapter().getCount());

        detail.findViewById(R.id.btn_more).performClick();
        menuItems(detail).get(0).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        shadowOf(detail).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void defaultThemeIsAppliedThroughTheLauncher() throws Exception {
        Activity detail = start(new Intent(ThemeUtils.THEME_ACTION_APPLY).setPackage(app.getPackageName()));
        assertEquals("Default Theme", ((TextView) detail.findViewById(R.id.title_detail)).getText().toString());
        detail.findViewById(R.id.item_btn).performClick();
        Intent change = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ThemeUtils.THEME_ACTION_CHANGE_REQUEST, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra("package"));
    }

    static List<String> chips(Activity search) {
        List<String> tags = new ArrayList<>();
        ViewGroup flow = search.findViewById(R.id.flow_tag_layout);
        for (int i = 0; i < flow.getChildCount(); i++) tags.add(((TextView) flow.getChildAt(i)).getText().toString());
        Collections.sort(tags);
        return tags;
    }

    static String names(RecyclerView grid) {
        StringBuilder out = new StringBuilder();
        ThemesAdapter adapter = (ThemesAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.append(Screens.text(holder.itemView).split("\n")[0]).append(',');
        }
        return out.toString();
    }

    @Test
    public void searchOffersTagChipsAndFindsByTagAndName() throws Exception {
        Activity search = start(new Intent(app, SearchThemeActivity.class));
        // NEW (5 themes) and PROMO (4) are the store's own tags, not chips
        assertEquals(Arrays.asList("Blue", "Dark", "Love", "Minimal", "Nature", "Neon"), chips(search));
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        ((ViewGroup) search.findViewById(R.id.flow_tag_layout)).getChildAt(chips(search).indexOf("Neon")).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getItemCount());

        AutoCompleteTextView box = search.findViewById(R.id.et_search_theme);
        box.setText("Sky");
        waitFor(() -> box.getAdapter().getCount() == 1);
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Sky Theme,", names(grid));

        box.setText("Love");
        search.findViewById(R.id.ib_search).performClick();
        assertEquals(4, grid.getAdapter().getItemCount());
        box.setText("Lov");
        search.findViewById(R.id.ib_search).performClick();
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void categoryOpensTheSearchOnItsTag() throws Exception {
        Activity search = start(new Intent(app, SearchThemeActivity.class).putExtra("TAG", "Dark"));
        assertEquals("Dark", ((TextView) search.findViewById(R.id.et_search_theme)).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.flow_tag_layout).getVisibility());
        String found = names(search.findViewById(R.id.recyclerView));
        assertEquals(4, found.split(",").length);
        assertTrue(found, found.contains("Graphite Theme"));
    }
}
