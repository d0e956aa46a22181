/*
 * Opens a full-screen WebView on the URL from the launching intent's "url" extra. The page's
 * script gets a WebViewPluginInterface to call. The static instance points at the live page from
 * onCreate until that page's own onDestroy, so code outside the activity can reach the open page
 * and end it with closeFeedback.
 */
package com.cyvario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the game's feedback web page. Its script reaches WebViewPluginInterface as "Unity", and
 * Unity.call("close") closes the page.
 */
public class FeedbackPage extends Activity {

    public static final String EXTRA_URL = "url";

    // The page that is open, or null.
    public static FeedbackPage instance = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebViewPluginInterface(), "Unity");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    public void closeFeedback() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here, so a newer page created before this one
        // is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
