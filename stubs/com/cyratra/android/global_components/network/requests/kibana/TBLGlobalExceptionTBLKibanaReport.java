/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.network.requests.kibana;

public class TBLGlobalExceptionTBLKibanaReport {

    private final String[] mFields;

    public TBLGlobalExceptionTBLKibanaReport(String appPackageName, String exceptionMessage, String sdkVersion,
                                             String isoTime, String advertisingId, String stackTrace) {
        mFields = new String[]{appPackageName, exceptionMessage, sdkVersion, isoTime, advertisingId, stackTrace};
    }
}
