package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The game banner over the feed: an image that show and hide slide off and back onto the screen,
 * as the floating button does.
 */
public class FloatingActionImage extends ImageView {

    private boolean mHidden;

    public FloatingActionImage(Context context) {
        this(context, null);
    }

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean animate) {
        if (!mHidden) return;
        mHidden = false;
        slide(this, 0, animate);
    }

    public void hide(boolean animate) {
        if (mHidden) return;
        mHidden = true;
        slide(this, offScreen(this), animate);
    }

    /** The downward shift that takes the view below its parent's bottom edge. */
    static float offScreen(View view) {
        int bottomMargin = view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin : 0;
        return view.getHeight() + bottomMargin;
    }

    static void slide(View view, float translationY, boolean animate) {
        view.animate().cancel();
        if (animate) {
            view.animate().translationY(translationY).setDuration(200).start();
        } else {
            view.setTranslationY(translationY);
        }
    }
}
