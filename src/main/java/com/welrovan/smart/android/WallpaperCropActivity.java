/*
 * Crops a raw image resource to the screen's aspect ratio and sets the result as the device
 * wallpaper. getMaxCropRect computes the largest region of the source that has the target shape.
 * cropImageAndSetWallpaper gets the screen size from Tool.screenSize, decodes only that region
 * with a BitmapRegionDecoder and hands the bitmap to WallpaperManager.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;

import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.utils.Log;

import java.io.InputStream;

/** Sets a wallpaper cut to the screen's shape. */
public class WallpaperCropActivity extends Activity {

    /** The largest part of an inWidth x inHeight image with the shape of outWidth x outHeight, centred. */
    public static RectF getMaxCropRect(int inWidth, int inHeight, int outWidth, int outHeight, boolean leftAligned) {
        RectF cropRect = new RectF();
        // Comparing the width/height ratios decides which side is trimmed: a source wider than the
        // target keeps its full height and loses width. For example, 2000x1000 onto 1080x1920
        // gives width 1000*1080/1920 = 562.5 and left (2000-562.5)/2 = 718.75.
        if (inWidth / (float) inHeight > outWidth / (float) outHeight) {
            float width = inHeight * outWidth / (float) outHeight;
            cropRect.left = leftAligned ? 0 : (inWidth - width) / 2;
            cropRect.right = cropRect.left + width;
            cropRect.bottom = inHeight;
        } else {
            // leftAligned only matters in the branch above; a source that is taller than the
            // target is always centred vertically.
            float height = inWidth * outHeight / (float) outWidth;
            cropRect.top = (inHeight - height) / 2;
            cropRect.bottom = cropRect.top + height;
            cropRect.right = inWidth;
        }
        return cropRect;
    }

    public void cropImageAndSetWallpaper(Resources res, int resId, boolean finishActivityWhenDone) {
        int[] size = Tool.screenSize(this);
        try (InputStream in = res.openRawResource(resId)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            Rect crop = new Rect();
            // roundOut floors left and top and ceils right and bottom, so the 718.75..1281.25
            // example becomes 718..1282, which is 564 pixels wide.
            getMaxCropRect(decoder.getWidth(), decoder.getHeight(), size[0], size[1], false).roundOut(crop);
            WallpaperManager.getInstance(this).setBitmap(decoder.decodeRegion(crop, null));
        } catch (Exception e) {
            Log.d("WallpaperCropActivity", "cropImageAndSetWallpaper", e.toString());
        }
        if (finishActivityWhenDone) finish();
    }
}
