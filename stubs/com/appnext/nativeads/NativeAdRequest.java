/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.nativeads;

public class NativeAdRequest {

    public NativeAdRequest setCachingPolicy(CachingPolicy policy) {
        return this;
    }

    public NativeAdRequest setCreativeType(CreativeType type) {
        return this;
    }

    public enum CachingPolicy {
        STATIC_ONLY
    }

    public enum CreativeType {
        STATIC_ONLY
    }
}
