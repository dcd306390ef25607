/*
 * Renders each icon resource once into a square ARGB bitmap 48 dp on a side. The bitmap is kept in
 * a map keyed by resource id, so later shortcuts with the same resource reuse it.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.Tool;

import java.util.HashMap;

/**
 * The shortcut icons, drawn once at the home screen's icon size and kept by resource.
 */
public class IconCache {

    private final Context mContext;
    private final int mIconSize;
    private final HashMap<Integer, Bitmap> mCache = new HashMap<>();

    public IconCache(Context context) {
        mContext = context;
        mIconSize = Tool.dp2px(48, context);
    }

    public Drawable getIcon(ShortcutInfo info) {
        Bitmap icon = mCache.get(info.iconResource);
        if (icon == null) {
            icon = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
            Drawable d = mContext.getDrawable(info.iconResource);
            d.setBounds(0, 0, mIconSize, mIconSize);
            d.draw(new Canvas(icon));
            mCache.put(info.iconResource, icon);
        }
        // Each call wraps the shared bitmap in a new drawable, so each caller gets its own bounds
        // and state while the pixels are drawn only once per resource.
        return new BitmapDrawable(mContext.getResources(), icon);
    }
}
