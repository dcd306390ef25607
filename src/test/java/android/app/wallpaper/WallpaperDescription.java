package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the SDK 35
 * runtime lacks; without it no test can reach WallpaperManager.
 */
public final class WallpaperDescription {
}
