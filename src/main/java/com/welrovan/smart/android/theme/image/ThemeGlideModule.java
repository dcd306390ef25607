/*
 * Glide module that registers the loader for ThemeAssetUri models and leaves Glide's default
 * options unchanged.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Lets Glide load ThemeAssetUri models; named in the manifest's meta-data.
 */
@SuppressWarnings("deprecation")
public class ThemeGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend places this factory ahead of any other registered for ThemeAssetUri, so it is
        // tried first and hands InputStreams on to Glide's decoders.
        registry.prepend(ThemeAssetUri.class, InputStream.class, new ThemeAssetModelLoaderFactory(context));
    }
}
