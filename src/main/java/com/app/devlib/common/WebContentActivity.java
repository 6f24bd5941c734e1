/*
 * Shows a web page whose address comes from the "url" intent extra. The base activity hooks
 * inflate the layout, find the title text, WebView and progress bar, install the page clients and
 * load the page. The WebViewClient shows the progress bar when a page starts and hides it when the
 * page finishes. The WebChromeClient feeds load progress into that bar and copies each page title
 * into the header. The settings and clients have to be in place before loadUrl so that the first
 * page uses them.
 */
package com.app.devlib.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.devlib.R;
import com.app.devlib.base.BaseActivity;

public class WebContentActivity extends BaseActivity {

    private WebView webview;
    private TextView title_tv;
    private ProgressBar progressabr;


    @Override
    public int getContentView() {
        return R.layout.webview_layout;
    }

    @Override
    public void initViews() {
        title_tv = getView(R.id.title_tv);
        webview = getView(R.id.webview);
        progressabr = getView(R.id.progressabr);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initListeners() {
        // These settings apply only to loads that begin after they are set, so they must be
        // changed before initDatas calls loadUrl.
        WebSettings webSettings = webview.getSettings();
        // 设置WebView是否支持使用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);


        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // The default answer is false, which lets this WebView load the link itself
                // instead of passing it to another app.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                progressabr.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressabr.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

        });
        webview.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100, so with 60 the bar is drawn at 60 of its
                // maximum.
                progressabr.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title can arrive more than once for a page, and each call replaces the
                // header text.
                title_tv.setText(title);
            }
        });
    }

    @Override
    public void initDatas() {
        String link = getIntent().getStringExtra("url");
        webview.loadUrl(link);
    }

}
