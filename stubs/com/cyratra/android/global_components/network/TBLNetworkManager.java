/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.network;

import com.cyratra.android.global_components.network.handlers.TBLKibanaHandler;
import com.cyratra.android.global_components.network.handlers.TBLKustoHandler;

public class TBLNetworkManager {

    private final TBLKustoHandler mKustoHandler = new TBLKustoHandler();
    private final TBLKibanaHandler mKibanaHandler = new TBLKibanaHandler();

    public TBLKustoHandler getKustoHandler() {
        return mKustoHandler;
    }

    public TBLKibanaHandler getKibanaHandler() {
        return mKibanaHandler;
    }
}
