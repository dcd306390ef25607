package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welrovan.smart.android.diy.Tool;

/**
 * A shortcut on the home screen: its icon above its label. The tag holds its ShortcutInfo.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
        setShadowLayer(4, 0, 1, Color.BLACK);
        setCompoundDrawablePadding(Tool.dp2px(4, context));
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        setCompoundDrawablesWithIntrinsicBounds(null, iconCache.getIcon(info), null, null);
        setText(info.title);
        setTag(info);
    }
}
