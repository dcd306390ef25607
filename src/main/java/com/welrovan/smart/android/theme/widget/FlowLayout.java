/*
 * Measures and lays out children with the same wrap rule in both passes, so the measured height
 * matches the placement: a child starts a new line when the current line already holds something
 * and the child would overflow the content width. mMaxLines limits both passes. mAlign is switched
 * on only by relayoutToCompressAndAlign, never off, and makes layoutLine share the leftover width
 * between the gaps. Children must carry MarginLayoutParams, which the generate and check overrides
 * provide.
 */
package com.welrovan.smart.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tag chips that flow left to right and wrap to new lines. specifyLines keeps only the first
 * lines; relayoutToCompressAndAlign orders the chips to fill as few lines as it can, then spreads
 * each line over the width.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Integer.MAX_VALUE means no limit.
     */
    private int mMaxLines = Integer.MAX_VALUE;
    private boolean mAlign;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void specifyLines(int lines) {
        mMaxLines = lines;
        requestLayout();
    }

    public void relayoutToCompressAndAlign() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) children.add(getChildAt(i));
        // widest first fills the lines with the fewest gaps
        Collections.sort(children, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                // Comparing b before a sorts widest first; for example, widths 120, 300 and 80
                // become 300, 120, 80.
                return Integer.compare(width(b), width(a));
            }
        });
        // The InLayout variants skip the relayout that removeView and addView would each request;
        // passing true does the same for each add, so the single requestLayout below covers
        // everything, and -1 appends.
        removeAllViewsInLayout();
        for (View child : children) addViewInLayout(child, -1, child.getLayoutParams(), true);
        mAlign = true;
        requestLayout();
    }

    private int width(View child) {
        // Measured without constraints to get the natural width, since this can run before any
        // measure pass.
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width, which is the most a line may fill.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED spec carries no usable size, so lines never wrap.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth = Integer.MAX_VALUE;
        int lineWidth = 0, lineHeight = 0, height = 0, width = 0, lines = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The wrap needs a non-empty line, so a child wider than the whole width still gets a
            // line of its own. For example, with maxWidth 300, chips of 200 and 150 wrap because
            // 350 > 300.
            if (lineWidth > 0 && lineWidth + w > maxWidth) {
                // Once past the limit the loop stops, so this child and all later ones add neither
                // width nor height.
                if (++lines > mMaxLines) break;
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            width = Math.max(width, lineWidth);
        }
        // Adds the last line, which no wrap has counted yet, plus the vertical padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        // resolveSize honours EXACTLY and AT_MOST specs, clamping or replacing the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        List<View> line = new ArrayList<>();
        int lineWidth = 0, top = getPaddingTop(), lines = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // Same wrap rule as onMeasure, applied to the final width.
            if (!line.isEmpty() && lineWidth + w > maxWidth) {
                // Passes the leftover width on for alignment and moves top down by the height of
                // the finished line.
                top += layoutLine(line, top, maxWidth - lineWidth);
                line.clear();
                lineWidth = 0;
                lines++;
            }
            if (lines > mMaxLines) {
                // Children past the limit get an empty rectangle at the origin, so nothing of them
                // shows at an earlier position.
                child.layout(0, 0, 0, 0);
                continue;
            }
            line.add(child);
            lineWidth += w;
        }
        // Places the last line unless it lies past the limit.
        if (lines <= mMaxLines) layoutLine(line, top, maxWidth - lineWidth);
    }

    // Places one line of chips; with align on, the spare width is shared between the gaps.
    private int layoutLine(List<View> line, int top, int spare) {
        int left = getPaddingLeft(), height = 0;
        // For example, 60 px spare across 4 chips gives 60 / 3 = 20 px per gap; the division's
        // remainder stays at the right edge. A single chip, or align off, gets no gap.
        int gap = mAlign && line.size() > 1 ? spare / (line.size() - 1) : 0;
        for (View child : line) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int x = left + lp.leftMargin, y = top + lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            left = x + child.getMeasuredWidth() + lp.rightMargin + gap;
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // The tallest child of the line including its margins, which the caller uses to advance
        // top.
        return height;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Guarantees that the casts to MarginLayoutParams in measure and layout hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
