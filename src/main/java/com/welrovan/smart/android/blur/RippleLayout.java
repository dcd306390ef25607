/*
 * Draws one translucent white circle whose radius grows from 0 to the distance of the farthest
 * corner over 800 ms, while its alpha falls from 0x80 to 0; at the end it sets the view GONE.
 * initLayer resets the radius and alpha for a new run. showRipple centres the circle on the given
 * view by converting that view's screen position into this layer's coordinates.
 */
package com.welrovan.smart.android.blur;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-screen layer over the home screen: a ripple that grows from a view until it covers the
 * screen and fades, then the layer hides itself.
 */
public class RippleLayout extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mCenterX, mCenterY, mRadius;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x80FFFFFF);
    }

    public void initLayer() {
        if (mAnimator != null) mAnimator.cancel();
        // A radius of 0 makes onDraw draw nothing until the next ripple starts.
        mRadius = 0;
        mPaint.setAlpha(0x80);
        invalidate();
    }

    public void showRipple(View from) {
        int[] loc = new int[2];
        int[] own = new int[2];
        getLocationOnScreen(own);
        if (from != null) {
            from.getLocationOnScreen(loc);
            // Both positions are taken on screen, so their difference gives the view's centre in
            // this layer's coordinates.
            mCenterX = loc[0] - own[0] + from.getWidth() / 2f;
            mCenterY = loc[1] - own[1] + from.getHeight() / 2f;
        } else {
            // With no view given, the ripple starts from the layer's centre.
            mCenterX = getWidth() / 2f;
            mCenterY = getHeight() / 2f;
        }
        // This is the distance to the farthest corner, so the circle covers the whole layer at the
        // end: a centre of (100, 1800) on 1080x1920 gives hypot(980, 1800) ≈ 2049.5.
        float max = (float) Math.hypot(Math.max(mCenterX, getWidth() - mCenterX), Math.max(mCenterY, getHeight() - mCenterY));
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(800);
        mAnimator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            mRadius = f * max;
            // Alpha falls in step with the growing radius, from 0x80 at the start to 0 at the end.
            mPaint.setAlpha((int) (0x80 * (1 - f)));
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layer hides itself, and nothing here makes it visible again.
                setVisibility(GONE);
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRadius > 0) canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
    }
}
