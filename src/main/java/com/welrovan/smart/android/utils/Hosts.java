package com.welrovan.smart.android.utils;

import android.net.Uri;

/**
 * The one setting that points every outside address the app names at one server: the system
 * property {@code welrovan.server} (for example {@code http://127.0.0.1:8080}). Unset, the
 * addresses stand as written.
 */
public final class Hosts {

    public static final String PROPERTY = "welrovan.server";

    public static String url(String address) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) return address;
        Uri uri = Uri.parse(address);
        String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
        String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
        return server + path + query;
    }
}
