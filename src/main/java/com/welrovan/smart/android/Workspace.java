/*
 * Lays out the home screen's shortcuts as one row kept to the bottom edge. Each addShortcut call
 * builds a BubbleTextView from a ShortcutInfo and appends it.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The home screen: a row of shortcuts. The Themes shortcut has the id shortcut_themes.
 */
public class Workspace extends LinearLayout {

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM);
    }

    public BubbleTextView addShortcut(int id, ShortcutInfo info, IconCache iconCache, View.OnClickListener listener) {
        BubbleTextView view = new BubbleTextView(getContext());
        view.setId(id);
        view.applyFromShortcutInfo(info, iconCache);
        view.setOnClickListener(listener);
        // Width 0 with weight 1 gives each shortcut an equal share of the row, however many are
        // added.
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    public View getThemeView() {
        // Finds the view only if a shortcut was added with the id R.id.shortcut_themes; otherwise
        // it returns null.
        return findViewById(R.id.shortcut_themes);
    }
}
