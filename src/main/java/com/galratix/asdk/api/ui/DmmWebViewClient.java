/*
 * Loads every followed link in the same WebView and returns true, so no link is passed to another
 * app.
 */
package com.galratix.asdk.api.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * SDKのWebView画面で使うWebViewClient. リンク先はそのWebView内で開く.
 */
public class DmmWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
