package com.app.ral.room.tesla;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.ral.CBaseActivity;
import com.app.ral.R;

/**
 * Shows the sign-in page in a WebView and, once the page navigates to the callback URL, returns
 * the code, the caller's code_verifier and the captured email to the caller with RESULT_OK.
 */
public class TeslaAuthActivity extends CBaseActivity {

    WebView webView;
    private MsgBean info;
    private String email;

    @Override
    public int getContentView() {
        return R.layout.tesla_login_web;
    }

    @Override
    public void initViews() {
        webView = findViewById(R.id.web_register);
        info = (MsgBean) getIntent().getSerializableExtra("info");
        // Without the MsgBean there is no URL to load and no code_verifier to return, so the
        // screen closes at once.
        if (info == null) {
            finish();
            return;
        }
        // Clears cookies left from an earlier sign-in so the page starts without a prior session.
        CookieManager.getInstance().removeAllCookie();//清除cookie
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置WebViewClient
        webView.setWebViewClient(new LoginWebClient());
        webView.loadUrl(info.url);
    }

    public void toFinish(View view) {
        finish();
    }

    @Override
    public void initDatas() {
    }

    @Override
    public void initListeners() {
    }

    class LoginWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The field value comes back JSON-encoded, quoted, or as the text null when the field
            // is absent; the length check skips null, and replace strips the quotes.
            view.evaluateJavascript("javascript:document.getElementById(\"form\").querySelector(\"#form-input-identity\").value", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value.length() > 5) {
                        email = value.replace("\"", "");
                    }
                }
            });
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs on a WebView background thread and evaluateJavascript must run on the UI
            // thread, so it is posted there; the email is read again on every request to catch
            // what was typed before the form is submitted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript("javascript:document.getElementById(\"form\").querySelector(\"#form-input-identity\").value", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            if (value.length() > 5) {
                                email = value.replace("\"", "");
                            }
                        }
                    });
                }
            });
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Matches the redirect by substring, so any query string after the callback path
            // qualifies; code may be null if the parameter is missing.
            if (request.getUrl().toString().contains("https://auth.tesla.com/void/callback?")) {
                Uri uri = Uri.parse(request.getUrl().toString());
                String code = uri.getQueryParameter("code");
                Intent result = new Intent();
                result.putExtra("code", code);
                result.putExtra("code_verifier", info.code_verifier);
                result.putExtra("email", email);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
