package com.welrovan.smart.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A screenshot as high as its parent allows, and height / ratio wide, so that all of it shows.
 */
public class FullImageView2 extends FullImageView {

    public FullImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension((int) (height / ratio), height);
    }
}
