/*
 * Configures a WebView for rich pages: every constructor runs init, which turns on JavaScript, DOM
 * and database storage, fits wide pages to the screen with zoom off, and installs a client that
 * keeps http, https and file URLs loading inside the view while handing any other scheme to an
 * activity.
 */
package com.welrovan.smart.android.news;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView set up for articles and HTML5 games: scripts and storage on, web pages stay inside
 * the view, other links (market:, tel:, intent:) go to the apps that take them.
 */
public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the page itself; the checks match by
                // prefix, so they are case-sensitive.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) return false;
                try {
                    // intent: URIs are parsed into a full Intent; other schemes, such as tel:,
                    // become a plain VIEW intent.
                    Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets the start succeed even when the view's context is not an
                    // Activity.
                    getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
                    // nothing takes it
                }
                // True in every non-web case, including when no app took the URL, so the WebView
                // never tries to load it.
                return true;
            }
        });
    }
}
