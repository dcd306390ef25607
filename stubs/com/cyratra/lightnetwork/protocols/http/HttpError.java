/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.lightnetwork.protocols.http;

public class HttpError {

    private final String mMessage;

    public HttpError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "HttpError " + mMessage;
    }
}
