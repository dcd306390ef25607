/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.network.handlers;

import com.cyratra.android.global_components.network.requests.kusto.TBLGlobalExceptionTBLKustoReport;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

public class TBLKustoHandler {

    /** Sends nothing: every event ends in onError. */
    public void sendEventToKusto(TBLGlobalExceptionTBLKustoReport report, HttpManager.NetworkResponse response) {
        response.onError(new HttpError("no telemetry server"));
    }
}
