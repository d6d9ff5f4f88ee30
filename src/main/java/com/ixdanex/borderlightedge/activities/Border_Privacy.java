package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixdanex.borderlightedge.R;

public class Border_Privacy extends Activity {
    WebView wv;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_privacypolicy);
        // 1024 is FLAG_FULLSCREEN, which hides the status bar.
        getWindow().setFlags(1024, 1024);
        wv = (WebView) findViewById(R.id.webview);
        // The policy page ships in the app's assets.
        wv.loadUrl("file:///android_asset/privacyPolicy.html");

    }
}
