/*
 * Shows the page whose address comes in the launching intent's "URL" extra, in a WebView that is
 * built in code and added into the layout's web_frame container.
 */
package com.ixrevo.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrevo.spirit.android.R;

public class WebDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
        WebView webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.web_frame)).addView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
