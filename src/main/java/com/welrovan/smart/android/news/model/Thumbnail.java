/*
 * Gson model of one card image; only the URL has a getter.
 */
package com.welrovan.smart.android.news.model;

import com.google.gson.annotations.SerializedName;

public class Thumbnail {

    @SerializedName("url")
    private String url;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;

    public String getUrl() {
        return url;
    }
}
