/*
 * Gson maps trends API JSON onto these fields by their serialized names. The getters and setters
 * read and replace the fields without checks.
 */
package com.welrovan.smart.android.news.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A trending keyword entry as returned by the trends API.
 */
public class Trending {

    @Expose
    @SerializedName("score")
    private double mScore = 0;
    /**
     * Kept as a String, so whatever text the API sends is stored unchanged.
     */
    @Expose
    @SerializedName("promoted")
    private String mPromoted;
    @Expose
    @SerializedName("keyword")
    private String mKeyword;
    /**
     * Starts as an empty list, but setCategories can replace it with null.
     */
    @Expose
    @SerializedName("categories")
    private List<String> mCategories = new ArrayList<>();
    @Expose
    @SerializedName("clickUrl")
    private String clickUrl;
    @Expose
    @SerializedName("deleteUrl")
    private String deleteUrl;
    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("imageOriginalSiteUrl")
    private String imageOriginalSiteUrl;


    public double getScore() {
        return mScore;
    }

    public void setScore(double score) {
        this.mScore = score;
    }

    public String getPromoted() {
        return mPromoted;
    }

    public void setPromoted(String promoted) {
        this.mPromoted = promoted;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<String> getCategories() {
        return mCategories;
    }

    public void setCategories(List<String> categories) {
        this.mCategories = categories;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getDeleteUrl() {
        return deleteUrl;
    }

    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageOriginalSiteUrl() {
        return imageOriginalSiteUrl;
    }

    public void setImageOriginalSiteUrl(String imageOriginalSiteUrl) {
        this.imageOriginalSiteUrl = imageOriginalSiteUrl;
    }
}
