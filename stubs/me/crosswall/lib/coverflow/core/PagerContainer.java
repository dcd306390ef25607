/*
 * Stand-in for the coverflow library's PagerContainer (not served by a registry at the API the
 * code calls): a FrameLayout around the ViewPager it holds, telling a listener of the first touch.
 */
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout {

    private ViewPager mPager;
    private PageItemClickListener mListener;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    public void setPageItemClickListener(PageItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mListener != null) mListener.onTouch();
        return super.onInterceptTouchEvent(ev);
    }
}
