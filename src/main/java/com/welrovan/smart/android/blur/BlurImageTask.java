package com.welrovan.smart.android.blur;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.WallpaperChangedReceiver;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.utils.Log;

import java.io.File;

public class BlurImageTask extends AsyncTask<Boolean, Void, Integer> {

    private Bitmap mBitmap;
    private String mDstPath;
    private boolean mIsAutoCleanListener;
    private BlurListener mListener;
    private final Context context;

    /**
     * <pre>
     * Execute result code.
     * Success.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_SUCCESS = 0;

    /**
     * <pre>
     * Execute result code.
     * Path is empty.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_PATH_IS_EMPTY = 1;

    /**
     * <pre>
     * Execute result code.
     * The source does not exist.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_SRC_IS_NOT_EXIST = 2;

    /**
     * <pre>
     * Execute result code.
     * The operate of decode bitmap failed.
     * Maybe the source bitmap do not exist in the system.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_SRC_BITMAP_DECODE_FAIL = 3;

    /**
     * <pre>
     * Execute result code.
     * The operate of blur bitmap failed.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_BITMAP_BLUR_FAIL = 4;

    /**
     * <pre>
     * Execute result code.
     * Saving the blurred bitmap failed.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_BITMAP_SAVE_FAIL = 5;

    /**
     * <pre>
     * Execute result code.
     * The Bitmap given by user is incorrect.
     * </pre>
     *
     * Value: {@value} .
     */
    public static final int BLUR_BITMAP_RESULT_FAILURE_SRC_BITMAP_IS_INCORRECT = 10;

    public static interface BlurListener {
        /**
         * Run on UI thread.
         * The operate done, do your job after blur task execute done!.
         */
        void onPostBlur(int result);

        /**
         * Run on UI thread.
         * The operate is running, do what u like to do before blur task execute .
         */
        void onPreBlur();

        /**
         * Run on the background thread, after the blur work is done.
         */
        void onLoading();
    }

    public BlurImageTask(Context context) {
        this.context = context.getApplicationContext();
        this.mBitmap = loadWallpaper();
        this.mDstPath = ImageUtils.getTempBlurFilepath(context);
    }

    public Bitmap loadWallpaper() {
        Bitmap wallpaper;
        if (WallpaperChangedReceiver.mIsMyWallaper) {
            if (WallpaperChangedReceiver.mWallpaperPackage == null) {
                wallpaper = ThemeHelper.get().getThemeWallpaper();
            } else {
                wallpaper = ThemeProvider.getWallpaperOfPackage(context, WallpaperChangedReceiver.mWallpaperPackage);
            }
            WallpaperChangedReceiver.mWallpaperPackage = null;
            WallpaperChangedReceiver.mIsMyWallaper = false;
        } else {

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            }
            int widthScreen = displayMetrics.widthPixels;
            int heightScreen = displayMetrics.heightPixels;

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable wall = wallpaperManager.getDrawable();

            Bitmap bitmap = BlurLayout.drawableToBitmap(wall);

            wallpaper = ThumbnailUtils.extractThumbnail(bitmap, widthScreen, heightScreen);
        }

        return wallpaper;
    }

    public BlurImageTask(Context context, Bitmap bitmap) {
        this.context = context;
        this.mDstPath = ImageUtils.getTempBlurFilepath(context);
        this.mBitmap = bitmap;
    }

    /**
     * Rename temp blur file path to formal blur file path.
     * This operation to avoid the case that file read and write asynchronously.
     */
    private void renameBlurFile() {
        File tempFile = new File(mDstPath);
        tempFile.renameTo(new File(ImageUtils.getBlurFilePath(context)));
    }

    private void renameWallpaperFile() {
        File originFile = new File(ImageUtils.getTempWallpaperFilePath(context));
        File renamedFile = new File(ImageUtils.getWallpaperFilePath(context));
        originFile.renameTo(renamedFile);
    }

    protected Integer doInBackground(Boolean... bs) {
        if (this.mBitmap == null || this.mBitmap.isRecycled()) {
            this.mBitmap = loadWallpaper();
        }
        boolean isMutable = false;
        if (bs != null && bs.length == 1) {
            isMutable = bs[0];
        }
        File storeFile = new File(ImageUtils.getTempWallpaperFilePath(context));
        if (ImageUtils.saveBitmap(mBitmap, storeFile)) {
            renameWallpaperFile();
        }
        int result = ImageUtils.blurBitmap(context, this.mBitmap, this.mDstPath, isMutable);
        if (result == BlurImageTask.BLUR_BITMAP_RESULT_SUCCESS) {
            renameBlurFile();
        } else {
            Log.d("BlurImageTask", "doInBackground", "blurBitmap failed,reason is " + result);
        }
        if (result != BLUR_BITMAP_RESULT_SUCCESS) {
            File file = new File(mDstPath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (this.mListener != null) {
            this.mListener.onLoading();
        }
        return Integer.valueOf(result);

    }

    protected final void onPostExecute(Integer result) {
        if (this.mListener != null) {
            this.mListener.onPostBlur(result);
            if (this.mIsAutoCleanListener) {
                this.mListener = null;
            }
        }
        Launcher.mIsWallpaperChanged = true;
        try {
            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(
                            new Intent(
                                    "com.welrovan.smart.android.action.THEME_WALLPAPER_CHANGED"));
        } catch (Exception e) {
        }
    }

    protected void onPreExecute() {
        if (this.mListener != null) {
            this.mListener.onPreBlur();
        }
        ImageUtils.removeWallpaperFilePath(context);
        ImageUtils.removeBlurFilePath(context);
    }


    public void setBitmap(Bitmap bitmap) {
        this.mDstPath = ImageUtils.getTempBlurFilepath(context);
        this.mBitmap = bitmap;
    }


    public void setBlurListener(BlurListener listener) {
        this.mListener = listener;
    }


    public void setIsAutoCleanListener(boolean isAutoCleanListener) {
        this.mIsAutoCleanListener = isAutoCleanListener;
    }

    public void setPath(String path) {
        this.mDstPath = path;
    }

}
