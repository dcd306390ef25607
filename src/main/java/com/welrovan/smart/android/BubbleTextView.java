package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welrovan.smart.android.diy.Tool;

/**
 * A shortcut on the home screen: its icon above its label. The tag holds its ShortcutInfo.
 * Its badge sits on the icon's top right corner: a positive count shows as that number, a
 * negative one as a plain mark, 0 shows none.
 */
public class BubbleTextView extends TextView {

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBadge;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
        setShadowLayer(4, 0, 1, Color.BLACK);
        setCompoundDrawablePadding(Tool.dp2px(4, context));
        mBadgePaint.setTextAlign(Paint.Align.CENTER);
        mBadgePaint.setTextSize(Tool.dp2px(11, context));
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        setCompoundDrawablesWithIntrinsicBounds(null, iconCache.getIcon(info), null, null);
        setText(info.title);
        setTag(info);
    }

    public void setBadge(int count) {
        mBadge = count;
        invalidate();
    }

    public int getBadge() {
        return mBadge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadge == 0 || getCompoundDrawables()[1] == null) return;
        float radius = Tool.dp2px(mBadge > 0 ? 9 : 5, getContext());
        float x = (getWidth() + getCompoundDrawables()[1].getBounds().width()) / 2f;
        float y = getPaddingTop() + radius;
        mBadgePaint.setColor(Color.RED);
        canvas.drawCircle(x, y, radius, mBadgePaint);
        if (mBadge < 0) return;
        mBadgePaint.setColor(Color.WHITE);
        canvas.drawText(String.valueOf(mBadge), x, y - (mBadgePaint.descent() + mBadgePaint.ascent()) / 2, mBadgePaint);
    }
}
