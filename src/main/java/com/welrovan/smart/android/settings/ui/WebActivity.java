/*
 * Opens the FAQ page in a WebView when started with action_ equal to ACTION_FAQ. It finishes at
 * once for any other value, including a missing extra, whose default of 0 never matches.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.utils.Hosts;

/**
 * Shows one of the app's web pages, chosen by the int extra "action_" (3: the FAQ).
 */
public class WebActivity extends Activity {

    public static final int ACTION_FAQ = 3;
    public static final String FAQ_PAGE = "https://www.welrovan.com/launcher/faq.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("action_", 0) != ACTION_FAQ) {
            finish();
            return;
        }
        setContentView(R.layout.activity_web);
        setTitle(R.string.setting_title_faq);
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Hosts.url sends the address to the server named by its system property when that is set,
        // keeping path and query; otherwise the address is used unchanged.
        webView.loadUrl(Hosts.url(FAQ_PAGE));
    }
}
