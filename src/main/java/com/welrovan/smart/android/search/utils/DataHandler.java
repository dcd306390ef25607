package com.welrovan.smart.android.search.utils;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher search's result providers. Each is on unless its "enable-<name>" key in the
 * search preferences is false.
 */
public class DataHandler {

    /**
     * In the order of R.array.search_providers: the settings dialog picks a name by its row.
     */
    public static final List<String> PROVIDER_NAMES = Arrays.asList("app", "contacts", "search");

    private static DataHandler sInstance;

    public static DataHandler get(Context context) {
        if (sInstance == null) sInstance = new DataHandler();
        return sInstance;
    }

    // Drops the handler; the next get() starts from the stored settings again.
    public void disconnectAll() {
        sInstance = null;
    }
}
