/*
 * Glide data fetcher that opens an image from the assets of another installed package, taking the
 * package name from the URI host and the asset path from the URI query. loadData resolves that
 * package's Resources and tries the path as given, then with .webp, then with .jpg, and for
 * preview/cover finally image/cover.webp. The first stream that opens goes to the callback and is
 * kept so cleanup can close it. cancel only sets a flag that loadData checks at its start, so a
 * load already running is not stopped.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ThemeAssetFetcher implements DataFetcher<InputStream> {

    private final PackageManager manager;
    private final ThemeAssetUri model;
    /**
     * Set by cancel and read only at the start of loadData.
     */
    boolean isCancelled = false;
    /**
     * The stream last handed to the callback; cleanup closes it.
     */
    private InputStream mStream;

    ThemeAssetFetcher(Context context, ThemeAssetUri model) {
        this.model = model;
        manager = context.getPackageManager();
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        if (isCancelled) {
            callback.onLoadFailed(new IllegalStateException("Already cancelled"));
            return;
        }
        String packageName = model.getUri().getHost();
        try {
            Resources resources = manager.getResourcesForApplication(packageName);
            String fileName = model.getUri().getQuery();
            AssetManager assetManager = resources.getAssets();

            InputStream inputStream = null;
            // Each FileNotFoundException falls through to the next candidate name. Any other
            // IOException from open skips the remaining candidates and reaches the outer catch.
            try {
                inputStream = assetManager.open(fileName);
            } catch (FileNotFoundException e2) {
                try {
                    inputStream = assetManager.open(fileName + ".webp");
                } catch (FileNotFoundException e1) {
                    try {
                        inputStream = assetManager.open(fileName + ".jpg");
                    } catch (FileNotFoundException e) {
                        // Only the exact path preview/cover gets this last fallback; any error
                        // opening it is swallowed and leaves inputStream null.
                        if (fileName.equals("preview/cover")) {
                            try {
                                inputStream = assetManager.open("image/cover.webp");
                            } catch (Exception e3) {
                            }
                        }
                    }
                }
            }
            if (inputStream != null) {
                mStream = inputStream;
                callback.onDataReady(inputStream);
                return;
            }
            // Reached when none of the candidate names could be opened.
            callback.onLoadFailed(new IllegalArgumentException("Wrong File"));
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onLoadFailed(ex);
        }
    }

    @Override
    public void cleanup() {
        try {
            if (mStream != null) mStream.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
