/*
 * Holds one theme's metadata parsed from a JSONObject and keeps that object so toJSonString can
 * serialise it. The constructor requires name, time, packageName, urlThumb, screens and tags, and
 * throws JSONException if any is missing; the other fields fall back to defaults. The id picks the
 * source type: -1 for a package resource theme, 0 for the local default, and any other value for a
 * remote one. setDownload, setRating and setTags change the fields but not the stored JSON, so
 * toJSonString still shows the values from construction.
 */
package com.welrovan.smart.android.theme.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemePojo {

    public static final String KEY_ID = "id";
    public static final String KEY_DL_LINK = "urlDownload";
    public static final String KEY_DOWNLOADS = "downloads";
    public static final String KEY_NAME = "name";
    public static final String KEY_PACKAGE = "packageName";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_THUMB = "urlThumb";
    public static final String KEY_TIME = "time";
    public static final String KEY_VERSION = "version";
    public static final String KEY_RATING = "rating";
    public static final String KEY_SCREEN = "screens";
    public static final String KEY_PROMO = "promo";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SCREEN_RATIO = "ratio";

    public ResourceType getType() {
        return mType;
    }

    /**
     * Set once in the constructor from id.
     */
    private ResourceType mType;

    private final long id;
    private final String name, packageName;
    private final String urlDownload;
    private final String urlThumb;
    private final String urlPromo;
    private final String urlIcon;
    private final double ratio;
    private final long time;
    private long downloads;
    private final int version;
    private final List<String> tags = new ArrayList<>();
    private final List<String> screenshots = new ArrayList<>();
    private float rating;

    /**
     * The JSONObject passed in is held by reference, so changes the caller later makes to it
     * appear in toJSonString.
     */
    private JSONObject mJson;

    public ThemePojo(JSONObject json) throws JSONException {
        mJson = json;
        // Defaults are version 1, id 1, rating 4.9, downloads 500 and ratio 1.6388, so an id
        // missing from the JSON counts as TYPE_URL.
        version = json.optInt(KEY_VERSION, 1);
        id = json.optLong(KEY_ID, 1);
        name = json.getString(KEY_NAME);
        time = json.getLong(KEY_TIME);
        rating = (float) json.optDouble(KEY_RATING, 4.9);
        packageName = json.getString(KEY_PACKAGE);
        downloads = json.optLong(KEY_DOWNLOADS, 500);
        urlDownload = json.optString(KEY_DL_LINK);
        ratio = json.optDouble(KEY_SCREEN_RATIO, 1.6388);
        // Unlike icon and promo, urlThumb is required and throws JSONException if absent.
        urlThumb = json.getString(KEY_THUMB);
        urlIcon = json.optString(KEY_ICON, "");
        urlPromo = json.optString(KEY_PROMO, "");
        // Example: LocalThemeManager sets id -1 for other packages and 0 for the host app, which
        // gives TYPE_RESOURCE and TYPE_LOCAL.
        if (id == -1) mType = ResourceType.TYPE_RESOURCE;
        else if (id == 0) mType = ResourceType.TYPE_LOCAL;
        else mType = ResourceType.TYPE_URL;
        // Both arrays must be present, and each of their entries is read with getString.
        JSONArray array = json.getJSONArray(KEY_SCREEN);
        for (int i = 0; i < array.length(); i++) {
            screenshots.add(array.getString(i));
        }
        array = json.getJSONArray(KEY_TAGS);
        for (int i = 0; i < array.length(); i++) {
            tags.add(array.getString(i));
        }
    }

    public void setDownload(long downloads) {
        this.downloads = downloads;
    }

    /**
     * Appends to the existing tags rather than replacing them; a null or empty list leaves the
     * tags unchanged.
     */
    public void setTags(List<String> tags) {
        if (tags != null && tags.size() > 0) {
            this.tags.addAll(tags);
        }
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public ThemePojo(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public boolean isInstalled() {
        return ThemeUtils.get().isInstalled(packageName);
    }

    /**
     * A null package never matches; otherwise this is an exact package name comparison.
     */
    public boolean isApplied(String pack) {
        if (pack == null) return false;
        return packageName.equals(pack);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getDownloads() {
        return downloads;
    }

    public long getTime() {
        return time;
    }

    public String getUrlDownload() {
        return urlDownload;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    /**
     * Returns the internal list, so a caller that modifies it changes this theme.
     */
    public List<String> getScreenshots() {
        return screenshots;
    }

    public List<String> getTag() {
        return tags;
    }

    /**
     * Pretty-prints with an indent of 2; on JSONException it prints the stack trace and returns an
     * empty string.
     */
    public String toJSonString() {
        String json = "";
        try {
            json = mJson.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "" + getName();
    }

    public String getUrlPromo() {
        return urlPromo;
    }


    public String getUrlIcon() {
        return urlIcon;
    }

    public float getRating() {
        return rating;
    }

    public double getRatio() {
        return ratio;
    }

    public enum ResourceType {TYPE_URL, TYPE_LOCAL, TYPE_RESOURCE}

}
