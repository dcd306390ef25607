/*
 * Factory that Glide calls to create the ThemeAssetModelLoader for ThemeAssetUri models, passing
 * on the Context given at construction.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class ThemeAssetModelLoaderFactory implements ModelLoaderFactory<ThemeAssetUri, InputStream> {

    private final Context context;

    public ThemeAssetModelLoaderFactory(Context context) {
        this.context = context;

    }

    @Override
    public ModelLoader<ThemeAssetUri, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // A new loader is made on each build call; it holds only the Context, so teardown has
        // nothing to release.
        return new ThemeAssetModelLoader(context);
    }

    @Override
    public void teardown() {
    }

}
