/*
 * Draws a tile source's low-resolution preview bitmap centred in the view, scaled so it shows at
 * the full image's size times a factor the caller sets. Setting the source or the scale asks for a
 * redraw, so onDraw runs again with the new values. Touch handling can be switched off, and then
 * every touch event is reported as unhandled.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.photos.BitmapRegionTileSource;

/** Shows a wallpaper's preview at the given scale, centred. */
public class CropView extends View {

    private BitmapRegionTileSource mTileSource;
    private float mScale = 1f;
    private boolean mTouchEnabled = true;

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swaps in the source and asks for a redraw. onLoaded runs at once in this call, after the
     * invalidate request, not after the preview has actually been drawn.
     */
    public void setTileSource(BitmapRegionTileSource source, Runnable onLoaded) {
        mTileSource = source;
        invalidate();
        if (onLoaded != null) onLoaded.run();
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, the super call is skipped and false is returned, so the view
        // refuses the event and the rest of that gesture is not delivered here.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap preview = mTileSource == null ? null : mTileSource.getPreview();
        if (preview == null) return;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // The preview is smaller than the image, so this factor maps preview pixels to image
        // pixels. A 4000-pixel-wide image with a 1000-pixel preview and mScale 0.25 gives 0.25 ×
        // 4000 / 1000 = 1, and the preview draws at its own size.
        float scale = mScale * mTileSource.getImageWidth() / preview.getWidth();
        canvas.scale(scale, scale);
        // The canvas was moved to the view's centre, so drawing at minus half the bitmap's size
        // centres the bitmap there, and the scale applies about that centre.
        canvas.drawBitmap(preview, -preview.getWidth() / 2f, -preview.getHeight() / 2f, null);
        canvas.restore();
    }
}
