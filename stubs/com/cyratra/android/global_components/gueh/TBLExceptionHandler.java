/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.global_components.gueh;

public abstract class TBLExceptionHandler {

    public abstract boolean isHandling(Throwable throwable);

    public abstract void handle(Throwable throwable);
}
