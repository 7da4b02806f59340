/*
 * Opens a single web page. The address is read from the static web_url in onCreate, so a caller
 * may change it before starting the screen.
 */
package com.alvinor.bravenoutdoor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvinor.bravenoutdoor.R;

/**
 * Shows the page at web_url; links open inside the same view.
 */
public class WebActivity extends AppCompatActivity {

    public static String web_url = "https://www.alvinor.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Without a WebViewClient, the view would hand link taps to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(web_url);
    }
}
