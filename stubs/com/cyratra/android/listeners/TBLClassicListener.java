/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.listeners;

public abstract class TBLClassicListener {

    /** Returns true to let the SDK open the item itself. */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
        return true;
    }

    public void onTaboolaWidgetOnTop() {
    }
}
