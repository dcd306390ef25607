package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher app as the catalogue's "launcher" object names it. The empty one is this app.
 */
public class AppModel {

    public static final String KEY_NAME = "name";
    public static final String KEY_PACKAGE = "packageName";

    private final String name, packageName;

    public AppModel() {
        name = "Smart Launcher";
        packageName = ThemeUtils.LAUNCHER_PACKAGE;
    }

    public AppModel(JSONObject json) throws JSONException {
        name = json.getString(KEY_NAME);
        packageName = json.getString(KEY_PACKAGE);
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
