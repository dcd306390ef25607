// Stand-in for the platform gallery's com.android.gallery3d.common.Utils (not served by a registry):
// the one member that the wallpaper picker calls.
package com.android.gallery3d.common;

import java.io.Closeable;

public class Utils {

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            // nothing to do
        }
    }
}
