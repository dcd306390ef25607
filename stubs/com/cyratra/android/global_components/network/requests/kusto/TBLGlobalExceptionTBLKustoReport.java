/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.network.requests.kusto;

public class TBLGlobalExceptionTBLKustoReport {

    private final Throwable mThrowable;

    public TBLGlobalExceptionTBLKustoReport(Throwable throwable) {
        mThrowable = throwable;
    }
}
