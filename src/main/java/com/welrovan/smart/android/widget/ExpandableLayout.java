/*
 * Builds a vertical list of parent and child view pairs. setRenderer has to come first, because it
 * sets the two layout resources and the Renderer that addSection uses. Each addSection then
 * inflates one parent and one child, lets the Renderer fill them, and appends both in that order.
 * Tapping a parent flips that section's expanded flag, shows or hides its child, and reports the
 * new state back to the Renderer.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical list of sections, each a parent row that shows or hides its child row when tapped.
 */
public class ExpandableLayout extends LinearLayout {

    public interface Renderer<P, C> {
        void renderParent(View view, P model, boolean isExpanded, int parentPosition);

        void renderChild(View view, C model, int parentPosition);

        void updateState(int parentPosition, boolean isExpanded, View view);
    }

    public static class Section<P, C> {
        public P parent;
        public C children;
        public boolean expanded;
    }

    private int mParentLayout;
    private int mChildLayout;
    private Renderer mRenderer;
    private int mSectionCount;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public <P, C> void setRenderer(int parentLayout, int childLayout, Renderer<P, C> renderer) {
        mParentLayout = parentLayout;
        mChildLayout = childLayout;
        mRenderer = renderer;
    }

    @SuppressWarnings("unchecked")
    public <P, C> void addSection(final Section<P, C> section) {
        // Positions count up from 0 in the order sections are added; nothing here removes
        // sections, so a position is never reused.
        final int position = mSectionCount++;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View parent = inflater.inflate(mParentLayout, this, false);
        final View child = inflater.inflate(mChildLayout, this, false);
        mRenderer.renderParent(parent, section.parent, section.expanded, position);
        mRenderer.renderChild(child, section.children, position);
        // The starting visibility follows the section's own flag, so a section added with expanded
        // set shows its child at once.
        child.setVisibility(section.expanded ? VISIBLE : GONE);
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Section passed in is changed in place, so the caller's object always holds
                // the current state.
                section.expanded = !section.expanded;
                child.setVisibility(section.expanded ? VISIBLE : GONE);
                // Only the parent view is passed back, so the Renderer can redraw, for example, an
                // arrow to match the new state.
                mRenderer.updateState(position, section.expanded, parent);
            }
        });
        addView(parent);
        addView(child);
    }
}
