/*
 * Delivers a request's result, or signals failure without any detail.
 */
package com.welrovan.smart.android.news.api;

public interface ResponseCallback<T> {
    void processResult(T result);

    void processError();
}
