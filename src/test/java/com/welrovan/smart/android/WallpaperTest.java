/*
 * Drives the app's wallpaper and theme flows under Robolectric with native graphics. Solid-colour
 * bitmaps are used, so reading one pixel shows which wallpaper is in place. Before each test,
 * setUp sets an OLD_WALLPAPER bitmap as the device wallpaper, and DeviceWallpaper lets code read
 * it back as a Drawable. The helpers install a theme package that reuses the app's resources,
 * apply a theme through the store's detail page, and send the wallpaper-changed broadcast, then
 * wait for the blur file. The tests cover applying and resetting themes with the old-or-new
 * choice, the picker, tile reuse, the blur, the crop rectangle and the fallback for a removed
 * theme.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.blur.BlurKit;
import com.welrovan.smart.android.blur.ImageUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.adapter.MineThemeAdapter;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.DeviceWallpaper.class)
public class WallpaperTest {

    /** The device's wallpaper service: getDrawable answers with the wallpaper last set. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Reads the bitmap the shadow stored for the system wallpaper and wraps it in a
            // BitmapDrawable using the app's resources; it returns null when nothing is stored.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    /**
     * Two distinct colours let one pixel tell the wallpapers apart; the tests expect
     * THEME_WALLPAPER in the built-in theme's wallpaper.
     */
    private static final int OLD_WALLPAPER = 0xFFCC2222;
    private static final int THEME_WALLPAPER = 0xFF1E5A8C;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from a 60x120 bitmap of OLD_WALLPAPER, so a switch to THEME_WALLPAPER
        // shows at pixel (0,0).
        WallpaperManager.getInstance(app).setBitmap(solid(OLD_WALLPAPER, 60, 120));
    }

    @Test
    public void applyingThemesFromTheStoreOffersTheOldOrTheNewWallpaper() throws Exception {
        StubServer server = StubServer.start();
        String ocean = "com.welrovan.theme.ocean";
        installTheme(ocean);
        Launcher launcher = Screens.startApp().get();
        View root = launcher.findViewById(R.id.launcher);

        ThemeUtils.get().update(app); // as the store does when it opens
        // Passes the installed ocean theme, serialised, as the THEME extra; the next assertion
        // confirms it became the current theme package.
        applyFromDetail(LocalThemeManager.getInstalledThemesByPackage(app, ocean).toJSonString());
        assertEquals(ocean, ThemeUtils.get().getThemePackage(app));

        // Reset to the default theme from the store's Mine tab: its list marks the default as applied.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Mine list is filled asynchronously. The loop below idles the main looper and sleeps
        // 50 ms, up to 100 times (about 5 s), until a RecyclerView with a MineThemeAdapter
        // appears.
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class, new Intent(ThemeUtils.THEME_ACTION_VIEW)).setup().get();
        RecyclerView mine = mineList(store.getWindow().getDecorView());
        for (int i = 0; i < 100 && mine == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            mine = mineList(store.getWindow().getDecorView());
        }
        // RecyclerView creates item views only after measure and layout. The list is laid out
        // again after the reset so that the rebound rows are the ones read.
        mine.measure(1080, 1920);
        mine.layout(0, 0, 1080, 1920);
        // Child 0 is the default theme and child 1 is ocean, as shown by which row carries the
        // applied mark before and after the reset.
        assertEquals(View.VISIBLE, mine.getChildAt(1).findViewById(R.id.im_theme_applied).getVisibility());
        mine.getChildAt(0).performClick();
        // The tap on the default row opens a confirmation dialog. Its positive button confirms,
        // and idling runs the queued work that switches the theme package back to the app's own.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), ThemeUtils.get().getThemePackage(app));
        mine.measure(1080, 1920);
        mine.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, mine.getChildAt(0).findViewById(R.id.im_theme_applied).getVisibility());
        assertEquals(View.GONE, mine.getChildAt(1).findViewById(R.id.im_theme_applied).getVisibility());

        // The home screen offers the wallpapers: keep the old one.
        assertTrue(Screens.text(root).contains("Update Wallpaper"));
        // After the reset, the home screen offers the choice with the new wallpaper preselected
        // and the blur layout showing.
        assertTrue(launcher.findViewById(R.id.wallpaper_new).isSelected());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.blur_layout).getVisibility());
        launcher.findViewById(R.id.wallpaper_old).performClick();
        launcher.findViewById(R.id.btn_wallpaper_done).performClick();
        // A null here shows the chooser was taken out of the view tree, not just hidden; choosing
        // the old wallpaper leaves the device wallpaper as it was.
        assertNull(launcher.findViewById(R.id.btn_wallpaper_done));
        assertEquals(OLD_WALLPAPER, wallpaper().getPixel(0, 0));

        // Take the theme's wallpaper: the device wallpaper and the blur's copy are the theme's.
        applyFromDetail(null);
        // Applying the built-in theme brings the chooser back. Done, with the selection left as it
        // is, takes the new wallpaper.
        launcher.findViewById(R.id.btn_wallpaper_done).performClick();
        assertNull(launcher.findViewById(R.id.btn_wallpaper_done));
        assertEquals(THEME_WALLPAPER, wallpaper().getPixel(0, 0));
        wallpaperChanged();
        // Decoding the file checks what was written to disk: a width of 90 and the colour at
        // (45,80) pin both the saved size and the content.
        Bitmap copy = BitmapFactory.decodeFile(ImageUtils.getWallpaperFilePath(app));
        assertEquals(90, copy.getWidth());
        assertEquals(THEME_WALLPAPER, copy.getPixel(45, 80));
        server.stop();
    }

    @Test
    public void thePickerPreviewsAndSetsAThemeWallpaper() throws Exception {
        Launcher launcher = Screens.startApp().get();
        // Robolectric records the started picker intent without launching it, so the test builds
        // the activity from that intent itself.
        launcher.findViewById(R.id.launcher).performLongClick();
        WallpapersActivity picker = Robolectric.buildActivity(WallpapersActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ViewGroup tiles = picker.findViewById(R.id.wallpaper_list);
        // Only the built-in theme is installed in this test, so the picker shows a single tile
        // whose only text is its label.
        assertEquals(1, tiles.getChildCount());
        View tile = tiles.getChildAt(0);
        assertEquals("Default Theme\n", Screens.text(tile));

        tile.performClick();
        assertTrue(tile.isSelected());
        CropView preview = picker.getCropView();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is drawn into a bitmap of its own size, and the centre pixel shows which
        // wallpaper it previews.
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        assertEquals(THEME_WALLPAPER, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // Setting the wallpaper finishes the picker. After the broadcast, both the saved copy and
        // the blurred file carry the theme colour, since a blur leaves a solid colour unchanged.
        picker.findViewById(R.id.set_wallpaper_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(THEME_WALLPAPER, wallpaper().getPixel(0, 0));
        wallpaperChanged();
        assertEquals(THEME_WALLPAPER, BitmapFactory.decodeFile(ImageUtils.getWallpaperFilePath(app)).getPixel(0, 0));
        assertEquals(THEME_WALLPAPER, BitmapFactory.decodeFile(ImageUtils.getBlurFilePath(app)).getPixel(5, 5));
    }

    @Test
    public void aReusedTileShowsOnlyItsOwnThumbnailOrIcon() {
        // a theme with the wallpaper but no "_thumb" drawable gets its app icon
        String plain = "com.welrovan.theme.plain";
        installTheme(plain);
        shadowOf(app.getPackageManager()).setApplicationIcon(plain, new ColorDrawable(Color.BLUE));
        Resources own = app.getResources();
        // The theme's Resources report 0 for any name ending in _thumb and resolve every other
        // name in the app's package. As a result the theme's wallpaper is found but no thumbnail
        // is.
        ShadowPackageManager.resources.put(plain, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.endsWith("_thumb") ? 0 : own.getIdentifier(name, type, app.getPackageName());
            }
        });
        ThemeUtils.get().update(app);
        ThemeWallpaperListAdapter adapter = new ThemeWallpaperListAdapter(app);
        // Two themes are listed: position 0 shows a thumbnail and position 1, the plain theme,
        // shows its blue app icon.
        assertEquals(2, adapter.getCount());
        ViewGroup list = new FrameLayout(app);
        View tile = adapter.getView(1, null, list);
        TextView label = tile.findViewById(R.id.wallpaper_item_label);
        // Index 1 of the compound drawables is the top one (left, top, right, bottom), where
        // position 1 puts the icon.
        assertNotNull(label.getCompoundDrawables()[1]);
        // The same view is bound to position 0 and then back to position 1. Each pass must clear
        // the other theme's image, so a reused tile never shows both.
        assertSame(tile, adapter.getView(0, tile, list));
        assertNull(label.getCompoundDrawables()[1]);
        assertNotNull(((ImageView) tile.findViewById(R.id.wallpaper_image)).getDrawable());
        adapter.getView(1, tile, list);
        assertNull(((ImageView) tile.findViewById(R.id.wallpaper_image)).getDrawable());
    }

    @Test
    public void theBlurredBackgroundIsBuiltFromTheCurrentWallpaper() throws Exception {
        // The app is running when the 40x80 white wallpaper is set, so the broadcast reaches it
        // and it rebuilds the blur.
        Launcher launcher = Screens.startApp().get();
        WallpaperManager.getInstance(app).setBitmap(solid(Color.WHITE, 40, 80));
        wallpaperChanged();

        assertTrue(new File(ImageUtils.getBlurFilePath(app)).exists());
        Drawable background = launcher.findViewById(R.id.blur_layout).getBackground();
        Bitmap blur = ((BitmapDrawable) background).getBitmap();
        // White under the 0x55000000 shade.
        assertEquals(0xAA, Color.red(blur.getPixel(blur.getWidth() / 2, blur.getHeight() / 2)), 2);
        // The changed flag reads false once the blur has been applied.
        assertFalse(Launcher.mIsWallpaperChanged);
    }

    @Test
    public void blurSpreadsEdgesAndKeepsSolidColours() {
        // A 40x10 bitmap, black in columns 0 to 19 and white in columns 20 to 39, blurred with 18
        // as the last argument.
        Bitmap half = solid(Color.BLACK, 40, 10);
        for (int x = 20; x < 40; x++) for (int y = 0; y < 10; y++) half.setPixel(x, y, Color.WHITE);
        Bitmap blurred = BlurKit.blur(app, half, 18);
        // The outer columns keep their colour, column 19 lands between the two extremes, column 16
        // is darker than it, and alpha stays fully opaque; a null bitmap gives null.
        assertEquals(0, Color.red(blurred.getPixel(0, 5)));
        assertEquals(255, Color.red(blurred.getPixel(39, 5)));
        int edge = Color.red(blurred.getPixel(19, 5));
        assertTrue(edge > 60 && edge < 195);
        assertTrue(Color.red(blurred.getPixel(16, 5)) < edge);
        assertEquals(255, Color.alpha(blurred.getPixel(19, 5)));
        assertNull(BlurKit.blur(app, null, 18));
    }

    @Test
    public void theCropTakesTheLargestPartWithTheScreensShape() {
        // A wide image: full height, centred or from the left.
        assertEquals(new RectF(150, 0, 250, 200), WallpaperCropActivity.getMaxCropRect(400, 200, 50, 100, false));
        assertEquals(new RectF(0, 0, 100, 200), WallpaperCropActivity.getMaxCropRect(400, 200, 50, 100, true));
        // A tall image: full width, centred.
        assertEquals(new RectF(0, 100, 100, 300), WallpaperCropActivity.getMaxCropRect(100, 400, 50, 100, false));
    }

    @Test
    public void aThemePackageThatIsGoneGivesTheDefaultTheme() {
        // With a theme package that is not installed, reset must fall back to the built-in theme.
        // Its wallpaper then carries THEME_WALLPAPER, and getColor returns the given default 7 for
        // clock_date.
        AppSettings.get().setThemePackage("com.example.removed");
        ThemeHelper.get().reset(app);
        assertEquals(THEME_WALLPAPER, ThemeHelper.get().getThemeWallpaper().getPixel(0, 0));
        assertEquals(7, ThemeHelper.get().getTheme().getColor("clock_date", 7));
    }

    /** A theme package that ships the same assets as the built-in theme. */
    private void installTheme(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 99;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // The package shares the app's Resources, so lookups in it find the built-in theme's
        // assets.
        ShadowPackageManager.resources.put(pkg, app.getResources());
        ComponentName apply = new ComponentName(pkg, pkg + ".Apply");
        // An Apply activity with the THEME_ACTION_APPLY filter in the default category lets intent
        // resolution find this package as a theme.
        pm.addActivityIfNotPresent(apply);
        IntentFilter filter = new IntentFilter(ThemeUtils.THEME_ACTION_APPLY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(apply, filter);
    }

    /** Opens the store's detail page of the theme (null: the built-in one) and taps Apply. */
    private void applyFromDetail(String theme) throws Exception {
        // Limiting the intent to the app's own package makes it resolve to the app's detail
        // activity, not to a theme package's Apply activity for the same action.
        Intent intent = new Intent(ThemeUtils.THEME_ACTION_APPLY).setPackage(app.getPackageName());
        if (theme != null) intent.putExtra("THEME", theme);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity detail = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        // The detail list's adapter is set asynchronously. The loop waits up to about 5 s for it,
        // then lays the list out so item_btn exists to click.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        detail.findViewById(R.id.item_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView mineList(View view) {
        // Searches depth-first for the first RecyclerView whose adapter is a MineThemeAdapter; it
        // returns null while none is attached.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MineThemeAdapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = mineList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the system sends after a wallpaper is set; the blur runs on a background thread. */
    private void wallpaperChanged() throws Exception {
        File blur = new File(ImageUtils.getBlurFilePath(app));
        // Deleting the blur file first makes its reappearance mark the end of the background work;
        // the loop waits up to about 5 s for it.
        blur.delete();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        for (int i = 0; i < 100 && !blur.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The extra sleep and two idles let the main-thread work queued after the file write run
        // before the test asserts.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap wallpaper() {
        // Reads the stored bitmap straight from the shadow, bypassing getDrawable.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    private static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every ARGB_8888 pixel with exactly this colour, so pixel reads compare
        // equal to the constant.
        bitmap.eraseColor(color);
        return bitmap;
    }
}
