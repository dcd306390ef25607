package com.welrovan.smart.android.theme.image;

import android.net.Uri;

import com.welrovan.smart.android.theme.utils.ThemeUtils;

/**
 * Glide model for an image asset of an installed theme package: host = package, query = asset path.
 */
public class ThemeAssetUri {

    private final Uri uri;

    public ThemeAssetUri(String packageName, String assetPath) {
        uri = new Uri.Builder().scheme(ThemeUtils.CMM_SCHEME).authority(packageName).query(assetPath).build();
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThemeAssetUri && uri.equals(((ThemeAssetUri) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
