/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cyratra.android.listeners.TBLClassicListener;

import java.util.HashMap;

public class TBLClassicUnit extends FrameLayout {

    TBLClassicListener mListener;

    public TBLClassicUnit(Context context) {
        super(context);
    }

    public TBLClassicUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgressBar() {
    }

    public void setInterceptScroll(boolean intercept) {
    }

    public void setScrollEnabled(boolean enabled) {
    }

    public void setProgressBarEnabled(boolean enabled) {
    }

    public void setProgressBarDuration(float seconds) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setAutoResizeHeight(boolean autoResize) {
    }

    public void setUnitExtraProperties(HashMap<String, String> properties) {
    }

    /** Fetches nothing. */
    public void fetchContent() {
    }
}
