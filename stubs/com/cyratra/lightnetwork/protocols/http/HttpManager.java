/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.lightnetwork.protocols.http;

public class HttpManager {

    public interface NetworkResponse {
        void onResponse(HttpResponse response);

        void onError(HttpError error);
    }
}
