/*
 * Blurs a bitmap for Glide by shrinking a copy to 40% of each side and running the RenderScript
 * blur intrinsic over it, so the result is smaller than the source and outWidth and outHeight are
 * not used. The constructor creates the RenderScript context once, and each transform call reuses
 * it. The allocations, the script and the intermediate bitmaps made in a call are released before
 * it returns.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurBitmapTransform extends BitmapTransformation {

    private static final float BITMAP_SCALE = 0.4f;

    private final int radius;

    private RenderScript rs;

    public BlurBitmapTransform(Context context) {
        this.radius = 20;
        rs = RenderScript.create(context);
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();

        // Example: a 1000x500 source is blurred at 400x200, which cuts the number of pixels the
        // blur must process.
        int scaledWidth = Math.round(width * BITMAP_SCALE);
        int scaledHeight = Math.round(height * BITMAP_SCALE);

        // The copy is forced to ARGB_8888 so its layout matches the U8_4 element the blur script
        // is created with, whatever config the source has.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap theBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        Bitmap blurredBitmap = Bitmap.createBitmap(theBitmap);
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation tmpIn = Allocation.createFromBitmap(rs, theBitmap);
        final Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);

        // The radius is fixed at 20 by the constructor; the RenderScript blur intrinsic accepts
        // radii only up to 25.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blurred pixels are copied back before the allocations are destroyed; after that only
        // blurredBitmap survives, while the copy and the scaled bitmap are recycled.
        tmpOut.copyTo(blurredBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        bitmap.recycle();
        theBitmap.recycle();
        return blurredBitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurBitmapTransform;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    public String getId() {
        return "blur";
    }

}
