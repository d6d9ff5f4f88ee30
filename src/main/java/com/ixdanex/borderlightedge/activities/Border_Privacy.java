/*
 * Shows the bundled privacy policy page in a full-screen WebView and does nothing else.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ixdanex.borderlightedge.R;

public class Border_Privacy extends Activity {
    WebView wv;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_privacypolicy);
        // Hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wv = findViewById(R.id.webview);
        // The page is read from the packaged assets, so no network access is needed.
        wv.loadUrl("file:///android_asset/privacyPolicy.html");

    }
}
