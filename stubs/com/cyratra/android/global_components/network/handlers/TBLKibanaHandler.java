/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.network.handlers;

import com.cyratra.android.global_components.network.requests.kibana.TBLGlobalExceptionTBLKibanaReport;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

public class TBLKibanaHandler {

    /** Sends nothing: every report ends in onError. */
    public void sendGUEHExceptionToKibana(TBLGlobalExceptionTBLKibanaReport report, HttpManager.NetworkResponse response) {
        response.onError(new HttpError("no telemetry server"));
    }
}
