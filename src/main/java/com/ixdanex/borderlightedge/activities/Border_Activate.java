/*
 * Shows the activation screen. One button opens the system live-wallpaper chooser aimed at this
 * app's wallpaper service, and another opens the privacy page. onResume checks the current
 * wallpaper each time the screen comes back to the front, including on return from the chooser. As
 * soon as that wallpaper belongs to this package, it starts the main settings and closes itself.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdanex.borderlightedge.R;

/**
 * Asks for this live wallpaper. Once it is the active one, the main settings take over.
 */
public class Border_Activate extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_activate);
        findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(Border_Activate.this, Border_BorderlightWallpaperService.class));
                startActivity(intent);
            }
        });
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Border_Activate.this, Border_Privacy.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
        // getWallpaperInfo is null when no live wallpaper is set; matching by package accepts any
        // wallpaper service of this app.
        if (info != null && info.getPackageName().equals(getPackageName())) {
            startActivity(new Intent(this, Border_MainSettings.class));
            finish();
        }
    }
}
