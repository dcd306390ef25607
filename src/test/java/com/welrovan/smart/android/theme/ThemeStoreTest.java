/*
 * Drives the theme store end to end under Robolectric, with a local stub server answering the
 * catalogue requests. It covers opening the store from the home screen shortcut, its four tabs,
 * search, the detail page, installed theme packages, the daily recommendation dialog, the badge
 * count and the storage permission prompt. The helpers build each activity from the intent the
 * code under test started, since Robolectric only records such intents. They lay out RecyclerViews
 * by hand so that rows exist, and they read theme JSON from the stub server's data files so
 * assertions can be compared with the catalogue. A server is started before each test and stopped
 * after it. mStore holds the controller of the store that openStore created last.
 */
package com.welrovan.smart.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.adapter.AllThemesAdapter;
import com.welrovan.smart.android.theme.adapter.ThemesAdapter;
import com.welrovan.smart.android.theme.image.BlurBitmapTransform;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.crosswall.lib.coverflow.core.PagerContainer;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ThemeStoreTest {

    /**
     * Started fresh for every test; offline() stops it early so that the app's requests reach a
     * port where nothing answers.
     */
    private StubServer server;
    private Application app;
    /**
     * Set by openStore and replaced on each call, so it always refers to the last store opened.
     * storeAsksForStorageFirst pauses and resumes that store through it.
     */
    private ActivityController<ThemesActivity> mStore;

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
        // The address is read before stopping, because the property must still name the port the
        // server used.
        String url = server.url();
        server.stop();
        // Pointing the hosts property at the dead address makes every request fail, so the store
        // can only show what it stored on an earlier run.
        System.setProperty(Hosts.PROPERTY, url);
    }

    /**
     * Polls at most 200 times, running the main looper and then sleeping 50 ms each time, which
     * gives about ten seconds. It returns without failing on timeout, so the caller's next
     * assertion reports the problem. The final idle runs anything the last background completion
     * posted.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Themes shortcut on the home screen and waits for the store's tabs. */
    ThemesActivity openStore(boolean granted) throws Exception {
        // With the permission granted before launch, the store goes straight to loading. Without
        // it, the store shows its permission dialog instead, as storeAsksForStorageFirst checks.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher launcher = Screens.startApp().get();
        launcher.findViewById(com.welrovan.smart.android.R.id.shortcut_themes).performClick();
        // The click only records the intent, so the store is built from that intent here. Its
        // controller is kept for later lifecycle calls.
        mStore = Robolectric.buildActivity(ThemesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ThemesActivity store = mStore.get();
        // Waits until either the All list (tab 0) or the Mine list (tab 3) has items.
        waitFor(() -> store.getItems(0).size() > 0 || store.getItems(3).size() > 0);
        // Advancing the looper clock two seconds also runs tasks that were posted with a delay
        // after loading, before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return store;
    }

    /**
     * Selects the page, then looks for the fragment whose "position" argument matches. The
     * fragment manager can hold several pages at once, so the first fragment is not necessarily
     * the selected one. Throws an AssertionError carrying the position when no page matches.
     */
    static RecyclerView tab(ThemesActivity store, int position) {
        ((ViewPager) store.findViewById(R.id.view_pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : store.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt("position") == position) return laidOut(page.getView().findViewById(R.id.recyclerView));
        throw new AssertionError(position);
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Robolectric does not lay these lists out by itself. Measuring and laying out at
        // 1080×1920 makes the RecyclerView create its rows, so getChildAt returns them. A bare
        // 1080 as a MeasureSpec has mode UNSPECIFIED.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Starts the screen the intent resolves to, as the system would, and waits for its list. */
    static <T extends Activity> T start(Intent intent) throws Exception {
        // Resolving through the package manager makes implicit intents, such as the apply action,
        // land on whichever activity declares them. Class.forName then needs that activity's class
        // on the test classpath.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        T activity = (T) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list gets its adapter only once the activity has loaded its data, so rows cannot be
        // laid out before then.
        waitFor(() -> list.getAdapter() != null);
        laidOut(list);
        return activity;
    }

    static Intent themeIntent(Application app, String json) {
        // The detail page reads the theme's JSON from the "THEME" extra. Limiting the intent to
        // this app's package keeps installed theme packages that handle the same action from
        // matching it.
        return new Intent(ThemeUtils.THEME_ACTION_APPLY).setPackage(app.getPackageName()).putExtra("THEME", json);
    }

    /** A theme of the stub catalogue, as the store hands it on. */
    static String json(String name) throws Exception {
        // Searches both catalogue pages on disk and returns the first theme whose name matches
        // exactly, as JSON text. It throws an AssertionError with the name when neither page has
        // it.
        for (String page : new String[]{"result.json", "result2.json"}) {
            JSONArray themes = new JSONObject(new String(Files.readAllBytes(new File(StubServer.DATA, "cmmlauncher/" + page).toPath()), StandardCharsets.UTF_8)).getJSONArray("themes");
            for (int i = 0; i < themes.length(); i++)
                if (themes.getJSONObject(i).getString("name").equals(name)) return themes.getJSONObject(i).toString();
        }
        throw new AssertionError(name);
    }

    static void installTheme(String pkg, int versionCode) {
        // Registers a package with the given version code and an enabled application, so the app
        // sees it as installed.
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
        // An activity named "<pkg>.Apply" with an apply-action filter lets lookups by that action
        // find the package as a theme.
        ComponentName apply = new ComponentName(pkg, pkg + ".Apply");
        pm.addActivityIfNotPresent(apply);
        IntentFilter filter = new IntentFilter(ThemeUtils.THEME_ACTION_APPLY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(apply, filter);
    }

    static List<View> menuItems(Activity activity) {
        // Collects the menu's buttons in view tree order; tests index into this list, so index 0
        // is the first menu entry.
        List<View> items = new ArrayList<>();
        collectMenu(activity.getWindow().getDecorView(), items);
        return items;
    }

    static void collectMenu(View view, List<View> out) {
        // Recursion stops at each SubActionButton and keeps only its first child, the view that
        // takes the click. The search starts from the decor view, so buttons attached anywhere in
        // the window are found.
        if (view instanceof SubActionButton) out.add(((ViewGroup) view).getChildAt(0));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectMenu(((ViewGroup) view).getChildAt(i), out);
    }

    static List<String> chips(Activity search) {
        // Returns the text of every tag view in the flow layout.
        List<String> tags = new ArrayList<>();
        ViewGroup flow = search.findViewById(R.id.flow_tag_layout);
        for (int i = 0; i < flow.getChildCount(); i++) tags.add(((TextView) flow.getChildAt(i)).getText().toString());
        // Sorting makes the comparison independent of the order in which the tags were added.
        Collections.sort(tags);
        return tags;
    }

    static String names(RecyclerView grid) {
        StringBuilder out = new StringBuilder();
        // Each position is bound into a freshly created holder rather than read from laid-out
        // rows, so rows outside the 1920-pixel viewport are counted too.
        ThemesAdapter adapter = (ThemesAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Keeps only the first line of each row's text, its name, with a trailing comma. One
            // result gives "Sky Theme,", and splitting on "," yields the names.
            out.append(Screens.text(holder.itemView).split("\n")[0]).append(',');
        }
        return out.toString();
    }

    static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if the app has sent no broadcast at all.
        return sent.get(sent.size() - 1);
    }

    static int newThemeDialogs() {
        // Counts every dialog shown during the test that contains the download view, which
        // identifies the new-theme dialog.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(com.welrovan.smart.android.R.id.dialog_download) != null) count++;
        return count;
    }

    @Test
    public void storeOpensFromTheHomeScreenWithFourTabs() throws Exception {
        ThemesActivity store = openStore(true);
        assertEquals(View.VISIBLE, store.findViewById(R.id.content_parent).getVisibility());
        assertEquals("All\nTop\nNew\nMine\n", Screens.text(store.findViewById(R.id.tablayout)));
        // the catalogue's two pages, behind the category header
        assertEquals(1 + 12, tab(store, 0).getAdapter().getItemCount());
        assertEquals(4, tab(store, 1).getAdapter().getItemCount());
        assertEquals(5, tab(store, 2).getAdapter().getItemCount());
        RecyclerView mine = tab(store, 3);
        // The Mine tab's first row is this app's built-in theme, and it carries the applied marker
        // when no other theme is applied.
        assertEquals("Default Theme\n", Screens.text(mine.getChildAt(0)));
        assertEquals(View.VISIBLE, mine.getChildAt(0).findViewById(R.id.im_theme_applied).getVisibility());
        // the ad stand-ins fail, each falling back to the next, and leave no banner
        assertEquals(0, ((ViewGroup) store.findViewById(com.welrovan.smart.android.R.id.ad_parent)).getChildCount());

        // Tapping the first Top row starts the detail page for a result. The test builds that page
        // from the recorded intent.
        tab(store, 1).getChildAt(0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(store).getNextStartedActivityForResult();
        Activity detail = start(new Intent(opened.intent));
        assertEquals("Ocean Theme", ((TextView) detail.findViewById(R.id.title_detail)).getText().toString());
        assertEquals(0, ((ViewGroup) detail.findViewById(com.welrovan.smart.android.R.id.ad_parent)).getChildCount());
        // back from the theme: the interstitial stand-ins have no ad to show
        shadowOf(store).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        store.onBackPressed();
        assertTrue(store.isFinishing());
    }

    @Test
    public void offlineStoreShowsTheStoredCatalogue() throws Exception {
        // The first, online run lets the store keep the catalogue it downloaded.
        openStore(true).finish();
        offline();
        // The second run is offline yet shows the same header plus twelve themes.
        ThemesActivity store = openStore(true);
        assertEquals(1 + 12, tab(store, 0).getAdapter().getItemCount());
        // the stored catalogue hands on its own launcher
        List<AppModel> launcher = new ArrayList<>();
        // getTopTheme hands its model to the callback; the stored catalogue supplies the launcher
        // entry asserted below.
        ThemeUtils.get().getTopTheme(app, (model, top) -> launcher.add(model));
        assertEquals("Smart Launcher Home", launcher.get(0).getName());
    }

    @Test
    public void categoryAndSearchBoxOpenTheSearch() throws Exception {
        ThemesActivity store = openStore(true);
        View header = tab(store, 0).getChildAt(0);
        // A category tile starts the search with a TAG extra, and the search box is prefilled with
        // that tag.
        header.findViewById(R.id.category_1).performClick();
        Intent category = shadowOf(store).getNextStartedActivity();
        Activity search = start(category);
        String tag = category.getStringExtra("TAG");
        assertEquals(tag, ((TextView) search.findViewById(R.id.et_search_theme)).getText().toString());
        String found = names(search.findViewById(R.id.recyclerView));
        assertTrue(found, found.split(",").length >= 3);
        // Every theme found must carry the tag in its catalogue entry, checked against the JSON on
        // disk.
        for (String name : found.split(",")) assertTrue(name, new ThemePojo(json(name)).getTag().contains(tag));
        // The header's search entry opens the same search, but without any tag.
        header.findViewById(R.id.adapter_search).performClick();
        assertFalse(shadowOf(store).getNextStartedActivity().hasExtra("TAG"));
    }

    @Test
    public void categoriesShowAgainWhenFourArriveAfterNone() throws Exception {
        ThemesActivity store = openStore(true);
        RecyclerView all = tab(store, 0);
        // Copies the categories before the header is emptied, so that the same four can be given
        // back.
        ArrayList<CatItem> four = new ArrayList<>(store.getCatItems());
        ((AllThemesAdapter) all.getAdapter()).setCategories(new ArrayList<>());
        // With no categories the header hides its search box. The list is laid out again because
        // setCategories rebinds the header row.
        assertEquals(View.GONE, laidOut(all).getChildAt(0).findViewById(R.id.adapter_search).getVisibility());
        ((AllThemesAdapter) all.getAdapter()).setCategories(four);
        View header = laidOut(all).getChildAt(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.all_1).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.adapter_search).getVisibility());
    }

    @Test
    public void searchOffersTagChipsAndFindsByTagAndName() throws Exception {
        // Started with a plain explicit intent, so the search opens with no tag and shows only the
        // chips.
        Activity search = start(new Intent(app, SearchThemeActivity.class));
        // NEW (5 themes) and PROMO (4) are the store's own tags, not chips
        assertEquals(Arrays.asList("Blue", "Dark", "Love", "Minimal", "Nature", "Neon"), chips(search));
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        ((ViewGroup) search.findViewById(R.id.flow_tag_layout)).getChildAt(chips(search).indexOf("Neon")).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Tapping a chip runs a search for that tag and shows the grid with three themes.
        assertEquals(3, grid.getAdapter().getItemCount());

        AutoCompleteTextView box = search.findViewById(R.id.et_search_theme);
        // Typed text fills the suggestion list asynchronously, so the test waits until exactly one
        // suggestion is shown. It then calls the click listener directly, and the grid ends up
        // holding only that theme.
        box.setText("Sky");
        waitFor(() -> box.getAdapter().getCount() == 1);
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Sky Theme,", names(grid));

        // "Love" is a tag, so the search button finds four themes.
        box.setText("Love");
        search.findViewById(R.id.ib_search).performClick();
        assertEquals(4, grid.getAdapter().getItemCount());
        // a text that is no tag searches nothing
        box.setText("Lov");
        search.findViewById(R.id.ib_search).performClick();
        // The count stays at the previous search's four, so the grid is left as it was.
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void detailPageShowsTheThemeAndItsActions() throws Exception {
        Activity detail = start(themeIntent(app, json("Ocean Theme")).putExtra("FROM", "NOTIFICATION"));
        ShadowActivity shadow = shadowOf(detail);
        String shown = Screens.text(detail.getWindow().getDecorView());
        // The header text lists, in this order, the name, rating, download count and the button
        // label for a theme that is not installed. A related theme is also shown on the page.
        assertTrue(shown, shown.contains("Ocean Theme\n4.7\n12000+\nDownload now"));
        assertTrue(shown, shown.contains("Forest Theme"));

        ViewPager screens = ((PagerContainer) detail.findViewById(R.id.pc_themes_detail)).getViewPager();
        // The catalogue entry gives three screenshots. Tapping the second one opens the full view,
        // and back only hides it (INVISIBLE) instead of finishing the page.
        assertEquals(3, screens.getAdapter().getCount());
        screens.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_fullview).getVisibility());
        detail.onBackPressed();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.frame_fullview).getVisibility());

        detail.findViewById(R.id.item_btn).performClick();
        // For a theme that is not installed, the main button opens the market page of the theme's
        // package.
        assertEquals("market://details?id=com.welrovan.smart.theme.ocean", shadow.getNextStartedActivity().getDataString());

        detail.findViewById(R.id.btn_more).performClick();
        List<View> menu = menuItems(detail);
        // The more menu offers two entries here: the first opens the same market page, and the
        // second shares.
        assertEquals(2, menu.size());
        menu.get(0).performClick();
        // The clock is advanced a second before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("market://details?id=com.welrovan.smart.theme.ocean", shadow.getNextStartedActivity().getDataString());
        detail.findViewById(R.id.btn_more).performClick();
        menuItems(detail).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Sharing starts a chooser, so the share intent itself is wrapped in EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ocean Theme"));

        // The back button reopens the store with from_theme set and finishes the detail page.
        detail.findViewById(R.id.btn_back).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), app.getPackageManager().resolveActivity(store, 0).activityInfo.name);
        assertTrue(store.getBooleanExtra("from_theme", false));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void blurLeavesItsSourceToTheLoader() {
        // Gives a pool of 1 MiB for the transform to draw from.
        BitmapPool pool = new LruBitmapPool(1 << 20);
        Bitmap shot = Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888);
        // The blurred copy is 20 px wide, down from the 50 px source.
        assertEquals(20, new BlurBitmapTransform(app).transform(pool, shot, 50, 80).getWidth());
        // Glide hands the decoded screenshot back to its pool once the blurred copy replaces it
        pool.put(shot);
        // The source can go back into the pool and be handed out again as the same object, so the
        // transform has left it usable.
        assertEquals(shot, pool.get(50, 80, Bitmap.Config.ARGB_8888));
    }

    static ViewPager screens(Activity detail) {
        return ((PagerContainer) detail.findViewById(R.id.pc_themes_detail)).getViewPager();
    }

    /** Lets the auto-scroll run for three of its 2-second steps; true when the pager stayed on its page. */
    static boolean stays(ViewPager pager) {
        // Compares the page index before and after six seconds of looper time.
        int page = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        return page == pager.getCurrentItem();
    }

    @Test
    public void autoScrollStaysOffOnceAScreenshotIsOpened() throws Exception {
        Activity detail = start(themeIntent(app, json("Ocean Theme")));
        // The pager moves on its own before any screenshot has been opened.
        assertFalse(stays(screens(detail)));
        screens(detail).getChildAt(1).performClick();
        // Opening a screenshot rebinds the header row, so the list is laid out again before
        // pressing back, and once more after it.
        laidOut(detail.findViewById(R.id.recyclerView));
        detail.onBackPressed();
        laidOut(detail.findViewById(R.id.recyclerView));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After the full view is closed, the pager stays put.
        assertTrue(stays(screens(detail)));
    }

    @Test
    public void autoScrollEndsWithItsHeaderAndItsPage() throws Exception {
        Activity detail = start(themeIntent(app, json("Ocean Theme")));
        // The first pager is kept so it can be checked after its row has been recycled.
        ViewPager first = screens(detail);
        // opening a screenshot rebinds the header in a new row; the old row is recycled
        first.getChildAt(1).performClick();
        laidOut(detail.findViewById(R.id.recyclerView));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The recycled row's pager no longer moves.
        assertTrue(stays(first));

        Activity other = start(themeIntent(app, json("Forest Theme")));
        // Leaving through the back button also stops the pager of the page being left.
        other.findViewById(R.id.btn_back).performClick();
        assertTrue(stays(screens(other)));
    }

    @Test
    public void installedThemeOffersUpdateAndUninstall() throws Exception {
        // Installs the theme's package at version code 1 before the detail page opens.
        installTheme("com.welrovan.smart.theme.ocean", 1);
        Activity detail = start(themeIntent(app, json("Ocean Theme")));
        // With the package installed at that version, the main button reads Update.
        assertEquals("Update", ((Button) detail.findViewById(R.id.item_btn)).getText().toString());
        // its own package's two screenshots, not the catalogue's three
        assertEquals(2, ((PagerContainer) detail.findViewById(R.id.pc_themes_detail)).getViewPager().getAdapter().getCount());

        detail.findViewById(R.id.btn_more).performClick();
        // For an installed theme the first menu entry starts an uninstall for a result. An OK
        // result finishes the page.
        menuItems(detail).get(0).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        shadowOf(detail).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void installedThemesComeNewestFirst() {
        String[] themes = {"com.welrovan.smart.theme.aqua", "com.welrovan.smart.theme.zen"};
        for (int i = 0; i < 2; i++) {
            installTheme(themes[i], 1);
            // aqua gets update time 2000 and zen gets 1000 (i = 0, then i = 1), so aqua is the
            // newer of the two.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(themes[i]).lastUpdateTime = 2000 - i * 1000;
        }
        // Refreshes the helper's view of installed packages before the list is read.
        ThemeUtils.get().update(app);
        List<ThemePojo> mine = LocalThemeManager.getInstalledThemes(app);
        // Position 0 holds the built-in theme, so the installed themes follow it in order, with
        // aqua (2000) before zen (1000).
        assertEquals(themes[0], mine.get(1).getPackageName());
        assertEquals(themes[1], mine.get(2).getPackageName());
    }

    @Test
    public void defaultThemeIsAppliedThroughTheLauncher() throws Exception {
        // An apply intent with no THEME extra opens the detail page for the built-in default
        // theme.
        Activity detail = start(new Intent(ThemeUtils.THEME_ACTION_APPLY).setPackage(app.getPackageName()));
        assertEquals("Default Theme", ((TextView) detail.findViewById(R.id.title_detail)).getText().toString());
        detail.findViewById(R.id.item_btn).performClick();
        // Applying it sends a change request naming this app's package.
        Intent change = lastBroadcast(app);
        assertEquals(ThemeUtils.THEME_ACTION_CHANGE_REQUEST, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra("package"));
    }

    @Test
    public void mineResetsToTheDefaultTheme() throws Exception {
        ThemesActivity store = openStore(true);
        // Tapping the default theme in Mine asks for confirmation first.
        tab(store, 3).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the dialog's button answers through the main looper (the broadcast's receiver is not run here)
        int sent = shadowOf(app).getBroadcastIntents().size();
        // Runs at most 50 queued tasks, one at a time, until the broadcast count grows past the
        // count taken before.
        for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().size() == sent; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        Intent change = lastBroadcast(app);
        assertEquals(ThemeUtils.THEME_ACTION_CHANGE_REQUEST, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra("package"));
    }

    @Test
    public void recommendedThemeIsOfferedOnceADay() throws Exception {
        // The store keeps its recommendation state in this preferences file.
        SharedPreferences prefs = app.getSharedPreferences("_theme", Context.MODE_PRIVATE);
        openStore(true).finish();
        // The first open shows no new-theme dialog.
        assertEquals(0, newThemeDialogs());
        // Setting the last-dialog time 25 hours back makes the next open offer a theme.
        prefs.edit().putLong("time_theme_dialog", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        openStore(true).finish();
        // The second open shows exactly one dialog, and the offered package is then recorded in
        // the set.
        assertEquals(1, newThemeDialogs());
        // the newest RECOM theme, not offered again
        assertEquals(Collections.singleton("com.welrovan.smart.theme.midnight"), prefs.getStringSet("packages_recommeded", null));
        openStore(true);
        // The third open adds no dialog, so the count stays at one.
        assertEquals(1, newThemeDialogs());
    }

    @Test
    public void storeCountsNewThemesForTheBadge() {
        // sendPref returns true when it sends a badge broadcast. The broadcast carries the unread
        // count and the store's component.
        assertTrue(ThemeUtils.get().sendPref(app, 51));
        Intent badge = lastBroadcast(app);
        assertEquals(3, badge.getIntExtra("unread_number", 0));
        assertEquals(ThemesActivity.class.getName(), ((ComponentName) badge.getParcelableExtra("component_name")).getClassName());
        // more than ten new themes at once give no badge
        assertFalse(ThemeUtils.get().sendPref(app, 62));
    }

    @Test
    public void storeAsksForStorageFirst() throws Exception {
        ThemesActivity refused = openStore(false);
        assertNull(refused.findViewById(R.id.view_pager));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        ThemesActivity store = openStore(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(store).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mStore.pause().resume();
        waitFor(() -> store.getItems(0).size() > 0);
        assertEquals(12, store.getItems(0).size());
    }
}
