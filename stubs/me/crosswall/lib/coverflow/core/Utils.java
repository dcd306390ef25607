/*
 * Stand-in for the coverflow library's Utils, in the form the code calls.
 */
package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;

public class Utils {
    public static int dpToPx(Resources res, int dp) {
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
