package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the catalogue's "categories": its picture and the theme tag it stands for.
 */
public class CatItem {

    private final String url, tag;

    public CatItem(JSONObject json) throws JSONException {
        url = json.getString("url");
        tag = json.getString("tag");
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }
}
