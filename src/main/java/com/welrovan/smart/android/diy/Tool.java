/*
 * Two display helpers: dp2px converts density-independent pixels to whole pixels for the context's
 * display, and screenSize reports the full display size.
 */
package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Tool {

    public static int dp2px(int dp, Context context) {
        // Rounds rather than truncates: 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    // {width, height} of the whole screen in pixels.
    public static int[] screenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars in the size, unlike getMetrics.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
