// Stand-in for the platform photos library's com.android.photos.BitmapRegionTileSource (not served by a
// registry): the members that the wallpaper picker calls, and a preview bitmap for the plain CropView.
package com.android.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.gallery3d.common.Utils;

import java.io.InputStream;

public class BitmapRegionTileSource {

    private final ResourceBitmapSource mSource;

    /**
     * The context is ignored in this stub, unlike the platform class, which uses it to choose a
     * tile size.
     */
    public BitmapRegionTileSource(Context context, ResourceBitmapSource source) {
        mSource = source;
    }

    public int getImageWidth() {
        return mSource.mWidth;
    }

    public int getImageHeight() {
        return mSource.mHeight;
    }

    public Bitmap getPreview() {
        return mSource.mPreview;
    }

    /** An image resource: its size, and a copy whose longer side is at most previewSize. */
    public static class ResourceBitmapSource {
        private final Resources mRes;
        private final int mResId;
        private final int mPreviewSize;
        private int mWidth, mHeight;
        private Bitmap mPreview;

        public ResourceBitmapSource(Resources res, int resId, int previewSize) {
            mRes = res;
            mResId = resId;
            mPreviewSize = previewSize;
        }

        public boolean loadInBackground() {
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = mRes.openRawResource(mResId);
                BitmapFactory.decodeStream(in, null, options);
                Utils.closeSilently(in);
                mWidth = options.outWidth;
                mHeight = options.outHeight;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(mWidth, mHeight) / options.inSampleSize > mPreviewSize) {
                    options.inSampleSize *= 2;
                }
                in = mRes.openRawResource(mResId);
                mPreview = BitmapFactory.decodeStream(in, null, options);
                return mPreview != null;
            } catch (Exception e) {
                return false;
            } finally {
                Utils.closeSilently(in);
            }
        }
    }
}
