/*
 * Wraps a base drawable and a shine drawable. draw paints the base over the full bounds and, while
 * the endlessly repeating 1.5 s animator runs, paints the shine as a half-width band whose
 * position follows mProgress. setIndeterminate starts or stops the animator, and isIndeterminate
 * reads its state, so whether the shine shows depends on the animator alone.
 */
package com.welrovan.smart.android.blur;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the base icon; while indeterminate, the shine sweeps across it from left to right, over
 * and over.
 */
public class ShineDrawable extends Drawable {

    private final Drawable mBase;
    private final Drawable mShine;
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
    private float mProgress;

    public ShineDrawable(Drawable base, Drawable shine) {
        mBase = base;
        mShine = shine;
        mAnimator.setDuration(1500);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Each frame stores the fraction and asks the host to redraw, which calls draw again.
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate) {
            // A running animator is not restarted, so the sweep does not jump back to the left
            // edge.
            if (!mAnimator.isStarted()) mAnimator.start();
        } else {
            mAnimator.cancel();
            // Resetting progress and redrawing removes the shine at once, because draw skips it
            // when the animator is stopped.
            mProgress = 0;
            invalidateSelf();
        }
    }

    public boolean isIndeterminate() {
        return mAnimator.isStarted();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mBase != null) {
            mBase.setBounds(bounds);
            mBase.draw(canvas);
        }
        if (!mAnimator.isStarted()) return;
        int width = bounds.width() / 2;
        // The band travels from just outside the left edge to the right edge: for bounds 0..100
        // the width is 50, and left moves from -50 at progress 0 to 100 at progress 1.
        int left = bounds.left - width + (int) (mProgress * (bounds.width() + width));
        canvas.save();
        // Clipping to the bounds hides the parts of the band that lie outside the icon as it
        // enters and leaves.
        canvas.clipRect(bounds);
        mShine.setBounds(left, bounds.top, left + width, bounds.bottom);
        mShine.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is the Drawable convention for having no intrinsic size.
        return mBase == null ? -1 : mBase.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBase == null ? -1 : mBase.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        if (mBase != null) mBase.setAlpha(alpha);
        mShine.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The colour filter only reaches the base; the shine keeps its own colours.
        if (mBase != null) mBase.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
