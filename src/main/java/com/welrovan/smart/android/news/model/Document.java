/*
 * Gson model of one feed card: fields keep their JSON names and are read through getters, and
 * getPublishedTime turns the epoch seconds into a relative label.
 */
package com.welrovan.smart.android.news.model;

import com.google.gson.annotations.SerializedName;
import com.welrovan.smart.android.news.adapter.ContentFeedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of the feed as the content API returns it. adType 1 is an organic article; any other
 * value is a promoted or ad document.
 */
public class Document {

    @SerializedName("adType")
    public int adType = 1;
    @SerializedName("clickUrl")
    private String clickUrl;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("author")
    private String author;
    @SerializedName("impressionImageUrl")
    private String impressionImageUrl;
    @SerializedName("thumbnails")
    private List<Thumbnail> thumbnails = new ArrayList<>();
    @SerializedName("promoted")
    private boolean promoted;
    /** Seconds since the epoch. */
    @SerializedName("publishedTime")
    private long publishedTime;

    public String getClickUrl() {
        return clickUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getImpressionImageUrl() {
        return impressionImageUrl;
    }

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public String getPublishedTime() {
        // Zero or less, as when the field is absent, gives an empty string instead of a time.
        return publishedTime > 0 ? ContentFeedAdapter.getTimeAgo(publishedTime) : "";
    }
}
