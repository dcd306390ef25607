/*
 * Stand-in for the Appnext ads SDK, which no registry serves: only the members the app calls. No
 * ads are fetched; every load ends in its failure callback, so the app's fallbacks run.
 */
package com.appnext.banners;

public class BannerAdRequest {
}
