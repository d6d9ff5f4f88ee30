/*
 * Notch settings screen: shows a banner ad, then binds five seek bars to the notch width, height,
 * radius and fullness keys in the shared preference file, saving each change at once. prefs must
 * be assigned before any bindSeekBar call. Both the close button and the back key start
 * Border_MainSettings anew and finish this screen, so the main screen is built fresh and rereads
 * the stored values.
 */
package com.ixdanex.borderlightedge.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdanex.borderlightedge.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class Border_NotchSetings extends AppCompatActivity {
    public SharedPreferences prefs;
    Animation animbounce;
    TextView closeNotchSettings;

    private AdView adView;

    /**
     * Same pattern as in the main settings. The stored int (0 if absent) is shown first and the
     * listener is attached afterwards, so only later changes, from the user or from code, are
     * saved with apply.
     */
    private void bindSeekBar(int id, final String key) {
        SeekBar seekbar = findViewById(id);
        seekbar.setProgress(prefs.getInt(key, 0));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt(key, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_notch_settings);
        // The banner is added to the layout container and then loaded; onDestroy releases it.
        adView = new AdView(this, "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);
        adView.loadAd();
        closeNotchSettings=findViewById(R.id.closeNotchSettings);
        animbounce = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.bounce);
        // Same preference file as the wallpaper, which reads these notch values. It must be
        // set before the bindSeekBar calls.
        prefs = getSharedPreferences("com.border.light.borderlightwall", MODE_PRIVATE);
        bindSeekBar(R.id.seekBarNotchWidth, "com.border.light.borderlightwall.notchwidth");
        bindSeekBar(R.id.seekBarNotchHeight, "com.border.light.borderlightwall.notchheight");
        bindSeekBar(R.id.seekBarNotchRadiusTop, "com.border.light.borderlightwall.notchradiustop");
        bindSeekBar(R.id.seekBarNotchRadiusBottom, "com.border.light.borderlightwall.notchradiusbottom");
        bindSeekBar(R.id.seekBarNotchFullness, "com.border.light.borderlightwall.notchfullnessbottom");
        closeNotchSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeNotchSettings.startAnimation(animbounce);
                // Opens the main screen, then finishes so this screen does not stay on the back
                // stack.
                Border_NotchSetings.this.startActivity(new Intent(Border_NotchSetings.this.getApplicationContext(), Border_MainSettings.class));
                Border_NotchSetings.this.finish();
            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: it opens the main settings again rather than just
        // popping this screen.
        startActivity(new Intent(getApplicationContext(), Border_MainSettings.class));
        finish();
    }
}
