/*
 * Shared helpers for the blur feature: file paths in a blur folder, PNG saving, decoding saved
 * images, and blurBitmap, which scales, blurs through BlurKit, writes the result and reports a
 * BlurImageTask result code. Each path getter creates the blur folder as a side effect, so callers
 * can write straight away. Paths come in temp and final pairs; a caller writes the temp file and
 * renames it onto the final name, while readers such as getBlurBitmap only read the final one.
 */
package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Downscale before blurring: a 1080x1920 source becomes 324x576.
     */
    public static final float SCALE = 0.3f;
    
    public static final int BLUR_RADIUS = 18;
    
    /**
     * Result codes in order of checking: null or recycled source gives 10, a null or recycled blur
     * gives 4, then 0 or 5 depending on the save. The source bitmap is left untouched.
     */
    public static int blurBitmap(Context context, Bitmap src, String dstPath, boolean isMutable) {
        if (src == null) {
            return BlurImageTask.BLUR_BITMAP_RESULT_FAILURE_SRC_BITMAP_IS_INCORRECT;
        }

        Bitmap dest = null;
        if (src.isRecycled()) {
            return BlurImageTask.BLUR_BITMAP_RESULT_FAILURE_SRC_BITMAP_IS_INCORRECT;
        }

        dest = buildScaleBitmap(src, SCALE);
        if (isMutable) {
            dest.isMutable();
        }

        dest = BlurKit.blur(context, dest, BLUR_RADIUS);

        if (dest == null || dest.isRecycled()) {
            return BlurImageTask.BLUR_BITMAP_RESULT_FAILURE_BITMAP_BLUR_FAIL;
        }
        boolean saveResult = saveBitmap(dest, new File(dstPath));
        // The scaled, blurred copy is recycled whatever the save result, so only the file and the
        // code remain.
        dest.recycle();
        if (saveResult) {
            return BlurImageTask.BLUR_BITMAP_RESULT_SUCCESS;
        } else {
            return BlurImageTask.BLUR_BITMAP_RESULT_FAILURE_BITMAP_SAVE_FAIL;
        }
    }

    /**
     * Sizes are truncated: 5 px at 0.3 becomes 1, 3 px becomes 0, and a zero side returns null.
     */
    public static Bitmap buildScaleBitmap(Bitmap bitmap, float scaleRatio) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int scaleWidth = (int) (bitmap.getWidth() * scaleRatio);
        int scaleHeight = (int) (bitmap.getHeight() * scaleRatio);

        if (scaleHeight <= 0 || scaleWidth <= 0) {
            return null;
        }

        // Unfiltered scaling is cheaper, and the blur that follows hides the roughness.
        return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
    }

    /**
     * Returns null when the final blur file is missing or cannot be decoded.
     */
    public static Bitmap getBlurBitmap(Context context) {
        if (!new File(getBlurFilePath(context)).exists()) {
            return null;
        }

        try {
            return BitmapFactory.decodeFile(getBlurFilePath(context));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Bitmap getWallpaperBitmap(Context context) {
        if (!new File(getWallpaperFilePath(context)).exists()) {
            return null;
        }

        try {
            return BitmapFactory.decodeFile(getWallpaperFilePath(context));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getBlurFilePath(Context context) {
        String dirPath = getDir(context);
        File dir = new File(dirPath + "/blur");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath + "/blur/blur.jpg";
    }

    public static String getTempBlurFilepath(Context context) {
        String dirPath = getDir(context);
        File dir = new File(dirPath + "/blur");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath + "/blur/temp_blur.jpg";
    }

    /**
     * With a context the app's internal files folder is used; a null context falls back to a
     * hidden folder on external storage.
     */
    public static String getDir(Context context) {
        String dirPath = "";

        if (context != null) {
            dirPath = context.getFilesDir().getAbsolutePath();
        } else {
            dirPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.cmm_launcher";
        }

        return dirPath;
    }

    public static String getTempWallpaperFilePath(Context context) {
        String dirPath = getDir(context);
        File dir = new File(dirPath + "/blur");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath + "/blur/temp_current_wallpaper.jpg";
    }

    public static String getWallpaperFilePath(Context context) {
        String dirPath = getDir(context);
        File dir = new File(dirPath + "/blur");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath + "/blur/current_wallpaper.jpg";
    }

    /**
     * Deletes only an existing regular file at the final blur path; the temp file is left alone.
     */
    public static void removeBlurFilePath(Context context) {
        String path = getBlurFilePath(context);
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        file.delete();
    }

    public static void removeWallpaperFilePath(Context context) {
        String path = getWallpaperFilePath(context);
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        file.delete();
    }

    /**
     * Writes PNG even though the paths end in .jpg, and the quality 100 has no effect for PNG;
     * returns false on any exception or failed compress, and closes the stream on every path.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        Log.e(TAG, "Saving bitmap to " + file.getAbsolutePath());
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally{
            if (null != fos){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
