/*
 * Hosts a WebView with JavaScript enabled. It loads the address from getUrl, keeps link navigation
 * inside the view, shows each page's title as the activity title and steps back through the page
 * history before leaving. Subclasses change the start page by overriding getUrl.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.soltador.accountrecorder.R;

/**
 * Shows a web page inside the app: the "url" extra, or else the intent's data Uri.
 */
public class WebBrowserActivity extends BaseActivity {

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser_layout);
        // Placeholder title until onReceivedTitle replaces it with the page's own.
        setTitle("正在加载...");

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Loading the link in this view and returning true keeps navigation from leaving
                // for another app.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        // getUrl returns null when the intent has neither a url extra nor data.
        mWebView.loadUrl(getUrl());
    }

    /**
     * The page to open; subclasses may give a fixed one.
     */
    protected String getUrl() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // The extra wins; the data Uri is used only when the extra is null or empty.
        if (TextUtils.isEmpty(url)) {
            Uri data = intent.getData();
            if (data != null) {
                url = data.toString();
            }
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and the activity closes only from the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy finishes tearing down the activity.
        mWebView.destroy();
        super.onDestroy();
    }
}
