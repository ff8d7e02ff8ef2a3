/*
 * Shows the offer wall full screen in a WebView. A vertical LinearLayout becomes the content, and
 * a WebView is wired with DxpUtil's client and chrome client. The offer wall URL is then loaded
 * and the WebView is added to the layout.
 */
package com.galratix.asdk.core.dxp.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galratix.asdk.core.dxp.util.DxpUtil;

/**
 * オファーウォールを WebView で表示する Activity
 */
public class DxpWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(linearLayout);

        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DxpUtil.setDxpWebViewClient(this, webView);
        DxpUtil.setDxpWebViewChromeClient(webView);
        DxpUtil.loadOfferWallUrl(webView);
        linearLayout.addView(webView);
    }
}
