/*
 * Stand-in for the InMobi ads SDK, which no registry serves at the API the app calls: only the
 * members the app calls. No ads are fetched; every load ends in its failure callback, so the
 * app's fallbacks run.
 */
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InMobiAdRequestStatus {
    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /** Answers a load for the placement with no fill, on the main thread as the SDK does. */
    public static void noFill(long placementId, Runnable failure) {
        Log.w("InMobi", "Ad failed to load for placement " + placementId + ": no ad network in this build");
        new Handler(Looper.getMainLooper()).post(failure);
    }

    static InMobiAdRequestStatus noFill() {
        return new InMobiAdRequestStatus(StatusCode.NO_FILL, "No fill");
    }

    public enum StatusCode {
        NO_FILL
    }
}
