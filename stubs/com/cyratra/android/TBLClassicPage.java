/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android;

import com.cyratra.android.listeners.TBLClassicListener;

public class TBLClassicPage {

    private final String mPageUrl;
    private final String mPageType;

    TBLClassicPage(String pageUrl, String pageType) {
        mPageUrl = pageUrl;
        mPageType = pageType;
    }

    public TBLClassicUnit addUnitToPage(TBLClassicUnit unit, String placement, String mode, int placementType, TBLClassicListener listener) {
        unit.mListener = listener;
        return unit;
    }
}
