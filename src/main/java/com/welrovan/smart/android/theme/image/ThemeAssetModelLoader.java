/*
 * Glide model loader that turns each ThemeAssetUri into a ThemeAssetFetcher, keyed on the model
 * object itself, so cache hits depend on that model's equals and hashCode.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public final class ThemeAssetModelLoader implements ModelLoader<ThemeAssetUri, InputStream> {
    private final Context context;

    ThemeAssetModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(ThemeAssetUri model, int width, int height, Options options) {
        // Width, height and options are not used; every request builds a fresh fetcher.
        return new LoadData<>(new ObjectKey(model), new ThemeAssetFetcher(context, model));
    }

    @Override
    public boolean handles(ThemeAssetUri model) {
        return true;
    }
}
