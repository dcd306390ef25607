/*
 * Round image button that setColor tints by swapping in a new oval background; show and hide keep
 * a hidden flag and leave the slide to FloatingActionImage's shared helpers.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button whose colour is set in code; show and hide slide it off and back onto the screen.
 */
public class FloatingActionButton extends ImageButton {

    private boolean mHidden;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every button starts with this colour until setColor is called again.
        setColor(0xFFDE454E);
    }

    public void setColor(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
    }

    public void show(boolean animate) {
        // Repeated calls do nothing, so an animation already running toward the same state is not
        // restarted.
        if (!mHidden) return;
        mHidden = false;
        FloatingActionImage.slide(this, 0, animate);
    }

    public void hide(boolean animate) {
        if (mHidden) return;
        mHidden = true;
        FloatingActionImage.slide(this, FloatingActionImage.offScreen(this), animate);
    }
}
