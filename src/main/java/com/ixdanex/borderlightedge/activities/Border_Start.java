/*
 * Full-screen splash screen that waits 250 milliseconds, then opens Border_Activate and finishes
 * itself so the back key does not return to it.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.ixdanex.borderlightedge.R;

public class Border_Start extends Activity {
    Handler handler;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Handler() binds to the current thread's looper, here the main thread, so the delayed
        // runnable runs on the UI thread.
        this.handler = new Handler();
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Border_Start.this, Border_Activate.class);
                Border_Start.this.startActivity(intent);
                Border_Start.this.finish();
            }
        }, 250);
    }
}
