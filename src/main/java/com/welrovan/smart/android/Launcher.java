/*
 * The home-screen activity. onCreate builds the shortcut workspace, then the wallpaper and theme
 * receivers, the left page, the start-up prompts and the weather chip, in that order. Touches
 * first pass through a fling detector that opens or closes the left page while the search screen
 * is not showing. The search screen is inflated on first use and dropped when the static reload
 * flag is set, so it is rebuilt on its next opening. Permission and activity results are routed by
 * walking the view tree for views that implement the permission interface, and the first one to
 * claim a result ends the walk.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.intro.IntroLayout;
import com.welrovan.smart.android.news.SearchTrendingLayout;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.PermisssionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.weather.WeatherLayout;
import com.welrovan.smart.android.widget.ContentLeftPage;
import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.DialogUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the shortcuts, because setupWorkspace passes this activity to
 * each addShortcut call.
 */
public class Launcher extends Activity implements View.OnClickListener {

    /**
     * Static, so the flag outlives this activity instance within the process. Other screens set
     * it, and reloadSearchIfNeeded reads it and clears it on resume.
     */
    public static boolean mShouldReloadSearch;
    /**
     * Read in onResume, and cleared by updateBlur before the blur bitmap is refreshed.
     */
    public static boolean mIsWallpaperChanged;

    private Workspace mWorkspace;
    private IconCache mIconCache;
    private View mSearchScreen;
    private ContentLeftPage mLeftPage;
    private GestureDetector mPageGestures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setupWorkspace();
        // Handles a set-default request carried by the starting intent; requests that arrive later
        // come through onNewIntent.
        onSetDefault(getIntent());
        initWallpaper();
        setupLeftPage();
        onStartChecks();
        initWeather();
    }

    // The start-up prompts: on the first load the set-default cling (then a boost), after that
    // the welcome wizard's checks, which offer an installed theme.
    private void onStartChecks() {
        ThemeUtils.get().update(this);
        // A launch count of zero in the welcome preferences marks the first start, so the
        // set-default dialog shows only then. The wizard's load hook below runs on every creation.
        if (getSharedPreferences("_welcome", MODE_PRIVATE).getLong("launch_count", 0) == 0) {
            DialogUtils.showDefaultFirstDialog(this);
        }
        WelcomeWizard.onLoadComplete(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSetDefault(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flags are checked here, so changes made while another screen was on top take
        // effect when the home screen returns.
        reloadSearchIfNeeded();
        resumeLeftPage();
        if (mIsWallpaperChanged) updateBlur();
        WelcomeWizard.showNotification(this);
        String pack = DialogUtils.getRateThemePackage(this);
        // A non-null package from the lookup is what opens the theme rating dialog; null means
        // there is nothing to rate.
        if (pack != null) DialogUtils.showThemeRateDialog(this, pack);
        resumeWeather();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a visible left page is told it is hidden, which keeps the same pairing as
        // hideLeftPage.
        if (isLeftPageShown()) mLeftPage.onHide();
    }

    @Override
    protected void onDestroy() {
        // Every receiver registered during setup is unregistered here. The blur receiver goes
        // through the local broadcast manager, because that is where it was registered.
        mLeftPage.destroy();
        unregisterReceiver(mUnreadReceiver);
        unregisterReceiver(mThemeChangeReceiver);
        unregisterReceiver(mWallpaperChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBlurReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The conditions short-circuit: the left page is closed only when no search screen was
        // open, so one press closes one layer.
        if (closeSearch() || hideLeftPage()) return;
        // The home screen stays; Back does not leave it.
    }

    // The home screen: its shortcuts; a tap starts the shortcut's intent.
    private void setupWorkspace() {
        // The icon cache must exist before the shortcuts are added, because each addShortcut call
        // is given it.
        mIconCache = new IconCache(this);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.addShortcut(R.id.shortcut_themes, new ShortcutInfo(getString(R.string.home_themes), R.drawable.ic_home_themes, new Intent(this, ThemesActivity.class)), mIconCache, this);
        mWorkspace.addShortcut(R.id.shortcut_settings, new ShortcutInfo(getString(R.string.home_settings), R.drawable.ic_home_settings, new Intent(this, SettingsActivity.class)), mIconCache, this);
        // Boost has no intent. onClick matches it by id before reading the tag, and the unread
        // receiver skips it because its intent is null.
        mWorkspace.addShortcut(R.id.shortcut_boost, new ShortcutInfo(getString(R.string.home_boost), R.drawable.ic_home_boost, null), mIconCache, this);
        mWorkspace.addShortcut(R.id.shortcut_weather, new ShortcutInfo(getString(R.string.home_weather), R.drawable.ic_home_weather, new Intent(this, WeatherActivity.class)), mIconCache, this);
        // Registered only after the shortcuts exist, because the receiver walks mWorkspace's
        // children.
        registerReceiver(mUnreadReceiver, new IntentFilter("com.welrovan.smart.android.action.UNREAD_CHANGED"));
    }

    // An unread count for one of this app's screens: the shortcut whose intent names it shows it.
    private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ComponentName component = intent.getParcelableExtra("component_name");
            // Each child is cast to BubbleTextView and its tag to ShortcutInfo, so the workspace
            // must hold only shortcut views tagged this way.
            for (int i = 0; i < mWorkspace.getChildCount(); i++) {
                BubbleTextView view = (BubbleTextView) mWorkspace.getChildAt(i);
                Intent target = ((ShortcutInfo) view.getTag()).intent;
                // A missing unread_number extra sets the badge to 0, which clears it.
                if (target != null && target.getComponent().equals(component)) {
                    view.setBadge(intent.getIntExtra("unread_number", 0));
                }
            }
        }
    };

    // New themes in the catalogue: the Themes shortcut shines until it is tapped.
    public void onNewTheme() {
        WelcomeWizard.animateThemeView(this);
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    // The set-default reminder's tap opens the home picker.
    private void onSetDefault(Intent intent) {
        // The extra is removed after use, so the same intent does not open the home picker a
        // second time when it is read again.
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
        // before is read before any process is ended, so the later difference reflects the effect
        // of ending them.
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            // Only non-system packages other than this app are asked to end their background
            // processes.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(getPackageName())) {
                am.killBackgroundProcesses(app.packageName);
            }
        }
        // The handler is created on the calling thread; for a shortcut tap that is the main
        // thread, so the result panel is shown there after one second.
        new Handler().postDelayed(() -> {
            ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(after);
            // A negative difference clamps to 0 before the division to megabytes. 300 MB more
            // available gives 314572800 / 1048576 = 300; memory that dropped gives 0, which takes
            // the ripple branch.
            long freed = Math.max(0, after.availMem - before.availMem) / (1024 * 1024);
            View from = mWorkspace.findViewById(R.id.shortcut_boost);
            // The clean wizard is told about every run, even one that freed nothing. Its result
            // says whether a rate prompt is due, and that result is used only when memory was
            // freed.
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
        // Boost is matched by id before the tag is read, so it never reaches the intent start
        // below.
        if (v.getId() == R.id.shortcut_boost) {
            boost();
            return;
        }
        // Tapping the Themes shortcut resets its highlight state before its activity starts.
        if (v == mWorkspace.getThemeView()) WelcomeWizard.resetState(mWorkspace, mIconCache);
        ShortcutInfo info = (ShortcutInfo) v.getTag();
        if (info.intent != null) Utilities.startActivitySafely(this, info.intent);
    }

    // The search screen: a query box over the trending chips; a query opens its results page.
    public void onSearchClick(View view) {
        // The permission request runs whenever the helper says it should, and the search screen
        // opens either way.
        if (PermisssionUtils.showSearch(this)) PermisssionUtils.onSearchPermissionRequest(this);
        // The view is inflated and its listeners wired only when no search screen exists, that is
        // on first use or after reloadSearchIfNeeded has dropped it.
        if (mSearchScreen == null) {
            ViewGroup root = findViewById(R.id.launcher);
            mSearchScreen = getLayoutInflater().inflate(R.layout.layout_search, root, false);
            final EditText query = mSearchScreen.findViewById(R.id.search_query);
            // The editor action returns search's result, so an empty query leaves the keyboard
            // action unconsumed.
            query.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_SEARCH && search(query));
            mSearchScreen.findViewById(R.id.btn_search).setOnClickListener(v -> search(query));
            ((SearchTrendingLayout) mSearchScreen.findViewById(R.id.search_trending)).create(this);
            // Added as the root's last child, so it draws above the children the layout already
            // holds.
            root.addView(mSearchScreen);
        }
        mSearchScreen.setVisibility(View.VISIBLE);
        ((SearchTrendingLayout) mSearchScreen.findViewById(R.id.search_trending)).update(false);
        EditText query = mSearchScreen.findViewById(R.id.search_query);
        // The query box is cleared on every opening, so an earlier query does not show again.
        query.setText("");
        if (SearchSettings.get().displayKeyboardOnStart()) {
            query.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private boolean search(EditText query) {
        String text = query.getText().toString().trim();
        // Blank or all-space input is refused, and the search screen stays open.
        if (text.isEmpty()) return false;
        closeSearch();
        // The text is URL-encoded before it goes into the search URL. If no app handles the page,
        // startActivitySafely shows a toast and nothing is thrown.
        Utilities.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, MobiTechApiServiceImpl.get().getCmmSearchUrl(Uri.encode(text))));
        return true;
    }

    private boolean closeSearch() {
        // Returns false when nothing is open, which lets onBackPressed go on to the left page.
        if (mSearchScreen == null || mSearchScreen.getVisibility() != View.VISIBLE) return false;
        View query = mSearchScreen.findViewById(R.id.search_query);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
        mSearchScreen.setVisibility(View.GONE);
        return true;
    }

    // The search settings changed: the search screen is built anew when it next opens.
    private void reloadSearchIfNeeded() {
        // The flag is cleared before anything else, so one settings change causes one rebuild.
        if (!mShouldReloadSearch) return;
        mShouldReloadSearch = false;
        if (mSearchScreen != null) {
            // Closing first hides the keyboard. The view is then detached and its reference
            // cleared, so onSearchClick inflates a new one.
            closeSearch();
            ((ViewGroup) findViewById(R.id.launcher)).removeView(mSearchScreen);
            mSearchScreen = null;
        }
    }

    // Theme apply and wallpapers: the blurred background, the wallpaper picker and the wallpaper choice.
    private BlurLayout mBlurLayout;
    private IntroLayout mIntroLayout;
    private final WallpaperChangedReceiver mWallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * The request carries the theme's package name, and onThemeChange ignores a request without
     * one.
     */
    private final BroadcastReceiver mThemeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onThemeChange(intent.getStringExtra("package"));
        }
    };

    /**
     * Registered with the local broadcast manager, so only broadcasts from inside this process
     * reach it.
     */
    private final BroadcastReceiver mBlurReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBlur();
        }
    };

    private void initWallpaper() {
        mBlurLayout = findViewById(R.id.blur_layout);
        // Returning true consumes the long press, so no click follows it.
        findViewById(R.id.launcher).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(Launcher.this, WallpapersActivity.class));
                return true;
            }
        });
        registerReceiver(mThemeChangeReceiver, new IntentFilter(ThemeUtils.THEME_ACTION_CHANGE_REQUEST));
        registerReceiver(mWallpaperChangedReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        // Theme wallpaper changes from inside the app refresh the blur at once, without waiting
        // for onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBlurReceiver,
                new IntentFilter("com.welrovan.smart.android.action.THEME_WALLPAPER_CHANGED"));
    }

    private void updateBlur() {
        // The static flag is cleared first, so onResume does not repeat the update.
        mIsWallpaperChanged = false;
        mBlurLayout.updateBitmap();
    }

    private void onThemeChange(String packageName) {
        // The package is saved and the theme caches are reset before the wallpaper is looked up
        // below.
        if (packageName == null) return;
        AppSettings.get().setThemePackage(packageName);
        DialogUtils.launchTheme(this, packageName);
        ThemeHelper.get().reset(this);
        ThemeUtils.get().update(this);
        // The package-changed broadcast is limited to this app's own package.
        sendBroadcast(new Intent(ThemeUtils.THEME_INTENT_PACKGE_CHANGED).setPackage(getPackageName()));
        // A theme without a wallpaper stops here. Otherwise any open wallpaper choice is removed
        // before a new intro layout is added, so at most one is attached.
        if (ThemeHelper.get().getWallpaperDrawable() == null) return;
        dismissWallpaperScreen();
        mIntroLayout = IntroLayout.loadfromXML(this);
        mIntroLayout.updateText();
        ((ViewGroup) findViewById(R.id.launcher)).addView(mIntroLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Blur stays on while the wallpaper choice covers the home screen, and both dismiss
        // methods turn it off.
        mBlurLayout.setEnableBlur(true);
    }

    // Closes the wallpaper choice and keeps the current wallpaper.
    public void dismissWallpaperScreen() {
        // With no choice open, this only switches blur off.
        if (mIntroLayout != null) ((ViewGroup) mIntroLayout.getParent()).removeView(mIntroLayout);
        mIntroLayout = null;
        mBlurLayout.setEnableBlur(false);
    }

    // Closes the wallpaper choice and sets the theme's wallpaper.
    public void dismissWallpaperScreenChange() {
        dismissWallpaperScreen();
        Bitmap wallpaper = ThemeHelper.get().getThemeWallpaper();
        // The theme's wallpaper is applied only after the choice is removed, and only if the theme
        // has one.
        if (wallpaper != null) ThemeHelper.setWallpaper(this, wallpaper);
    }

    // The left page: a swipe to the right on the home screen opens it; a swipe to the left (not
    // on the game's board) or Back closes it.
    private void setupLeftPage() {
        mLeftPage = findViewById(R.id.left_page);
        mLeftPage.onCreate(this);
        mPageGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // Flings count only when mostly horizontal, with horizontal speed at least twice
                // the vertical. 1000 px/s across with 600 px/s down is ignored because 1000 <
                // 1200; 1300 px/s across passes.
                if (down == null || Math.abs(velocityX) < 2 * Math.abs(velocityY)) return false;
                // A rightward fling opens the page. showLeftPage's result becomes the detector's
                // result, so a page that is already open does not consume the fling.
                if (velocityX > 0) return showLeftPage();
                Rect board = new Rect();
                // A leftward fling that starts inside the game board's visible area is left to the
                // board. One that starts elsewhere, or any fling while the board is not visible,
                // hides the page.
                return !(mLeftPage.findViewById(R.id.game_layout).getGlobalVisibleRect(board)
                        && board.contains((int) down.getRawX(), (int) down.getRawY())) && hideLeftPage();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Gestures are not watched while the search screen is open, so flings there cannot move
        // the left page.
        boolean searching = mSearchScreen != null && mSearchScreen.getVisibility() == View.VISIBLE;
        if (!searching && mPageGestures != null && mPageGestures.onTouchEvent(event)) {
            // When a fling is consumed, the children get a cancelled copy of the event, so they
            // drop any press or scroll in progress. The copy is recycled after use, and the
            // original event is not dispatched to them.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isLeftPageShown() {
        return mLeftPage != null && mLeftPage.getVisibility() == View.VISIBLE;
    }

    private boolean showLeftPage() {
        // Returns false when the page is already shown, so the fling is not consumed.
        if (isLeftPageShown()) return false;
        mLeftPage.setVisibility(View.VISIBLE);
        // The scroll position is reset on each opening, before the page is told it shows.
        mLeftPage.resetScroll();
        mLeftPage.onShow();
        return true;
    }

    private boolean hideLeftPage() {
        if (!isLeftPageShown()) return false;
        // The page is told it is hiding while it is still visible.
        mLeftPage.onHide();
        mLeftPage.setVisibility(View.GONE);
        return true;
    }

    private void resumeLeftPage() {
        if (!isLeftPageShown()) return;
        // Only a visible page gets its colours reapplied and its resume call.
        mLeftPage.resetColor(this);
        mLeftPage.onResume();
    }

    // Permission results (codes 985-992) go to the part of the home screen that asked for them.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Search permission results are handled here and not routed. The result counts as granted
        // only when the array is non-empty and every entry is granted, so an empty array, as from
        // a cancelled request, counts as refused.
        if (requestCode == PermisssionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) PermisssionUtils.onSearchPermissionRequest(this);
            return;
        }
        // Other codes go to each view in the window that implements the permission interface, in
        // depth-first order, until one reports the result handled; a result no view claims is
        // dropped.
        for (PermisssionUtils.IOnPermissionActivity part : permissionParts(getWindow().getDecorView(), new ArrayList<PermisssionUtils.IOnPermissionActivity>())) {
            if (part.onRequestPermissionsResultHandle(requestCode, permissions, grantResults)) return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results use the same walk, and the first view that claims the result ends it.
        for (PermisssionUtils.IOnPermissionActivity part : permissionParts(getWindow().getDecorView(), new ArrayList<PermisssionUtils.IOnPermissionActivity>())) {
            if (part.onActivityResultHandle(requestCode, resultCode, data)) return;
        }
    }

    /**
     * Collects the matching views depth-first, each parent before its children, into parts and
     * returns that same list.
     */
    private static List<PermisssionUtils.IOnPermissionActivity> permissionParts(View view, List<PermisssionUtils.IOnPermissionActivity> parts) {
        if (view instanceof PermisssionUtils.IOnPermissionActivity) parts.add((PermisssionUtils.IOnPermissionActivity) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) permissionParts(((ViewGroup) view).getChildAt(i), parts);
        }
        return parts;
    }

    // The home-screen weather chip: it loads when the home screen shows; its location permission
    // result comes through the permission routing above.
    private WeatherLayout mWeatherLayout;

    private void initWeather() {
        // Only looked up here; the chip loads in resumeWeather.
        mWeatherLayout = findViewById(R.id.weather_layout);
    }

    private void resumeWeather() {
        // Resumed and reloaded on every resume, so the chip refreshes each time the home screen
        // shows.
        mWeatherLayout.onResume();
        mWeatherLayout.load();
    }
}
