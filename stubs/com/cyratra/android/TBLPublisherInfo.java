/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android;

public class TBLPublisherInfo {

    private final String mPublisherName;

    public TBLPublisherInfo(String publisherName) {
        mPublisherName = publisherName;
    }
}
