package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.blur.ImageUtils;
import com.welrovan.smart.android.settings.AppSettings;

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
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    private static final int OLD_WALLPAPER = 0xFFCC2222;
    private static final int THEME_WALLPAPER = 0xFF1E5A8C;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WallpaperManager.getInstance(app).setBitmap(solid(OLD_WALLPAPER, 60, 120));
    }

    @Test
    public void applyingTheDefaultThemeOffersTheOldOrTheNewWallpaper() throws Exception {
        AppSettings.get().setThemePackage("com.example.theme");
        Launcher launcher = Screens.startApp().get();
        View root = launcher.findViewById(R.id.launcher);

        applyTheme(app.getPackageName());
        assertEquals(app.getPackageName(), AppSettings.get().getThemePackage());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welrovan.smart.android.intent.action.PACKGE_CHANGED".equals(i.getAction())));
        assertTrue(Screens.text(root).contains("Update Wallpaper"));
        assertTrue(launcher.findViewById(R.id.wallpaper_new).isSelected());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.blur_layout).getVisibility());

        // Keep the old wallpaper.
        launcher.findViewById(R.id.wallpaper_old).performClick();
        launcher.findViewById(R.id.btn_wallpaper_done).performClick();
        assertNull(launcher.findViewById(R.id.btn_wallpaper_done));
        assertEquals(OLD_WALLPAPER, wallpaper().getPixel(0, 0));

        // Take the theme's wallpaper: the device wallpaper and the blur's copy are the theme's.
        applyTheme(app.getPackageName());
        launcher.findViewById(R.id.btn_wallpaper_done).performClick();
        assertNull(launcher.findViewById(R.id.btn_wallpaper_done));
        assertEquals(THEME_WALLPAPER, wallpaper().getPixel(0, 0));
        wallpaperChanged();
        Bitmap copy = BitmapFactory.decodeFile(ImageUtils.getWallpaperFilePath(app));
        assertEquals(90, copy.getWidth());
        assertEquals(THEME_WALLPAPER, copy.getPixel(45, 80));
    }

    @Test
    public void thePickerPreviewsAndSetsAThemeWallpaper() throws Exception {
        Launcher launcher = Screens.startApp().get();
        launcher.findViewById(R.id.launcher).performLongClick();
        WallpapersActivity picker = Robolectric.buildActivity(WallpapersActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ViewGroup tiles = picker.findViewById(R.id.wallpaper_list);
        assertEquals(1, tiles.getChildCount());
        View tile = tiles.getChildAt(0);
        assertEquals("Default Theme\n", Screens.text(tile));

        tile.performClick();
        assertTrue(tile.isSelected());
        CropView preview = picker.getCropView();
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        assertEquals(THEME_WALLPAPER, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        picker.findViewById(R.id.set_wallpaper_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(THEME_WALLPAPER, wallpaper().getPixel(0, 0));
        wallpaperChanged();
        assertEquals(THEME_WALLPAPER, BitmapFactory.decodeFile(ImageUtils.getWallpaperFilePath(app)).getPixel(0, 0));
        assertEquals(THEME_WALLPAPER, BitmapFactory.decodeFile(ImageUtils.getBlurFilePath(app)).getPixel(5, 5));
    }

    @Test
    public void theBlurredBackgroundIsBuiltFromTheCurrentWallpaper() throws Exception {
        Launcher launcher = Screens.startApp().get();
        WallpaperManager.getInstance(app).setBitmap(solid(Color.WHITE, 40, 80));
        wallpaperChanged();

        assertTrue(new File(ImageUtils.getBlurFilePath(app)).exists());
        Drawable background = launcher.findViewById(R.id.blur_layout).getBackground();
        Bitmap blur = ((BitmapDrawable) background).getBitmap();
        // White under the 0x55000000 shade.
        assertEquals(0xAA, Color.red(blur.getPixel(blur.getWidth() / 2, blur.getHeight() / 2)), 2);
        assertFalse(Launcher.mIsWallpaperChanged);
    }

    private void applyTheme(String packageName) {
        app.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE")
                .putExtra("package", packageName).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system sends after a wallpaper is set; the blur runs on a background thread. */
    private void wallpaperChanged() throws Exception {
        File blur = new File(ImageUtils.getBlurFilePath(app));
        blur.delete();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        for (int i = 0; i < 100 && !blur.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    private static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
