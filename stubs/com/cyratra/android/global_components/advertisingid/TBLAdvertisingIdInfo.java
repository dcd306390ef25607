/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.advertisingid;

public class TBLAdvertisingIdInfo {

    private String mAdvertisingId = "";

    public String getAdvertisingId() {
        return mAdvertisingId;
    }
}
