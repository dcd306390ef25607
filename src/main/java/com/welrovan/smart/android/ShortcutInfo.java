package com.welrovan.smart.android;

import android.content.Intent;

/**
 * A shortcut on the home screen: its label, its icon resource and the intent a tap starts (null
 * while its screen is not there).
 */
public class ShortcutInfo {

    public final CharSequence title;
    public final int iconResource;
    public final Intent intent;

    public ShortcutInfo(CharSequence title, int iconResource, Intent intent) {
        this.title = title;
        this.iconResource = iconResource;
        this.intent = intent;
    }
}
