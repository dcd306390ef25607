/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;

public class Taboola {

    private static TBLPublisherInfo sPublisherInfo;
    private static final TBLTaboolaImpl sImpl = new TBLTaboolaImpl();

    public static void init(TBLPublisherInfo publisherInfo) {
        sPublisherInfo = publisherInfo;
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage(pageUrl, pageType);
    }

    public static TBLTaboolaImpl getTaboolaImpl() {
        return sImpl;
    }

    public static class TBLTaboolaImpl {
        /** No advertising id is read. */
        public TBLAdvertisingIdInfo getAdvertisingIdInfo() {
            return null;
        }
    }
}
