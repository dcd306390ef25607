package com.welrovan.smart.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A screenshot as wide as its parent allows, and ratio (height / width) times as high.
 */
public class FullImageView extends ImageView {

    protected double ratio = 1.6388;

    public FullImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateRatio(double ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (width * ratio));
    }
}
