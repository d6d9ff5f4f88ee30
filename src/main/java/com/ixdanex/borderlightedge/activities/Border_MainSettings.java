/*
 * Settings screen for the border light wallpaper: each control takes its starting state from one
 * SharedPreferences file and writes every change straight back to it. onCreate assigns prefs
 * before it binds the seek bars and switches. The notch and image switches also show or hide their
 * detail buttons. Settings move through the clipboard, either via SettingsTransfer or via the
 * local importSettings, and a successful import restarts the activity so every control rereads the
 * stored values. An image picked through onActivityResult sets the image flag, which onResume
 * copies back onto the image switch, and an interstitial ad is shown after some navigation clicks.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdanex.borderlightedge.R;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;
import com.ixdanex.borderlightedge.adapter.SettingsTransfer;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Border_MainSettings extends AppCompatActivity {
    /**
     * Opens the notch settings screen; it is visible only while the notch switch is checked.
     */
    public TextView showNotchSettings;
    /**
     * Opens the image settings screen; it is visible only while the image switch is checked.
     */
    public TextView showImageSettings;
    public SharedPreferences prefs;
    /**
     * When clicked, removes this app's live wallpaper and opens the activation screen.
     */
    public TextView deactivate;
    Animation animbounce;
    /**
     * Ends up holding the second ad instance made in onCreate; the click handlers and onDestroy
     * use whatever this field holds.
     */
    InterstitialAd interstitialAd;
    String TAG="TAG";


    /**
     * Shows the int stored under key (0 if none) on the seek bar, then saves every later progress
     * value under the same key. setProgress runs before the listener is attached, so restoring the
     * value writes nothing back; afterwards each change, whether from the user or from code, is
     * written at once with apply. Values stay within the bar's max from the layout.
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

    // Expects a JSON array of entries with "key", "type" and "value".
    public boolean importSettings(String json) {
        // Gson reads every JSON number in these untyped maps as a Double, which is why int and
        // float values are cast through double: 35.0 becomes 35, 2.5 becomes 2.5f, and a fraction
        // such as 35.7 is cut to 35.
        try {
            ArrayList arr = new Gson().fromJson(
                    json, settingsListType);
            // An empty array writes nothing and still returns true.
            for (Object obj : arr) {
                Map setting = (Map) obj;
                Object value = setting.get("value");
                String key = (String) setting.get("key");
                String type = (String) setting.get("type");
                // Entries without a type are skipped, and types other than the six names below
                // fall through the switch and are ignored.
                if (type == null) continue;
                switch (type) {
                    case "Integer":
                    case "int": {
                        prefs.edit().putInt(key, (int) (double) value).apply();
                        break;
                    }
                    case "Boolean":
                    case "boolean": {
                        prefs.edit().putBoolean(key, (boolean) value).apply();
                        break;
                    }
                    case "Float":
                    case "float": {
                        prefs.edit().putFloat(key, (float) (double) value).apply();
                        break;
                    }
                }
            }
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Gson target type: a list of string-keyed maps whose values stay untyped. Because it is
     * static, it is set before any instance method such as importSettings can run.
     */
    static Type settingsListType = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 with RESULT_OK and non-null data tries to store the picked image.
        // Every other outcome, including an exception from BackgroundImage.setImage, turns the
        // image flag off. Android delivers this result before onResume, which then copies the flag
        // onto the image switch.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                try {
                    new BackgroundImage().setImage(intent.getData(), Border_MainSettings.this);
                    prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", true).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", false).apply();
                }
            } else {
                prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", false).apply();
            }
        } else {
            prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", false).apply();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.border_settings);
        showNotchSettings = findViewById(R.id.showNotchSettings);
        interstitialAd = new InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Interstitial ad clicked!");

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
        showImageSettings=findViewById(R.id.showImageSettings);
        deactivate=findViewById(R.id.diactive);
        // The first instance is released here and the field is reassigned, so the click handlers
        // can only show the second instance loaded below.
        interstitialAd.destroy();
        interstitialAd = new InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener2 = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };
        interstitialAd.setAdListener(interstitialAdListener2);
        interstitialAd.loadAd();
        // Both detail buttons start hidden; the switch checks below reveal the ones whose flag is
        // on.
        showImageSettings.setVisibility(View.GONE);
        showNotchSettings.setVisibility(View.GONE);
        animbounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        deactivate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deactivate.startAnimation(animbounce);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(Border_MainSettings.this);
                // Acts only when the current wallpaper is a live wallpaper from this app's own
                // package; otherwise the click only plays the animation. If clear throws
                // IOException, Border_Activate is not started and no ad is shown, but the window
                // flag below is still set.
                if (wallpaperManager.getWallpaperInfo() != null && wallpaperManager.getWallpaperInfo().getPackageName().equals(Border_MainSettings.this.getPackageName())) {
                    try {
                        wallpaperManager.clear();
                        startActivity(new Intent(Border_MainSettings.this, Border_Activate.class));
                        if (interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
        });
        // Must be assigned before the bindSeekBar calls and switch reads below, which all use it.
        prefs = getSharedPreferences("com.border.light.borderlightwall", MODE_PRIVATE);
        bindSeekBar(R.id.seekBarSpeed, "com.border.light.borderlightwall.cyclespeed");
        bindSeekBar(R.id.seekBarBorderSize, "com.border.light.borderlightwall.bordersize");
        bindSeekBar(R.id.seekBarRadiusBottom, "com.border.light.borderlightwall.radiusbottom");
        bindSeekBar(R.id.seekBarRadiusTop, "com.border.light.borderlightwall.radiustop");
        Switch notch=findViewById(R.id.switchNotch);
        // The saved state is restored before the listener is attached, so it writes nothing. The
        // listener also does not fire for this restore, which is why visibility is synced by hand
        // below.
        notch.setChecked(prefs.getBoolean("com.border.light.borderlightwall.enablenotch", false));
        notch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) showNotchSettings.setVisibility(View.VISIBLE);
                else showNotchSettings.setVisibility(View.GONE);
                prefs.edit().putBoolean("com.border.light.borderlightwall.enablenotch", checked).apply();
            }
        });
        if (notch.isChecked())
            showNotchSettings.setVisibility(View.VISIBLE);
        else
            showNotchSettings.setVisibility(View.GONE);
        Switch image =findViewById(R.id.switchImage);
        // Restored before the listener is attached, as with the notch switch.
        image.setChecked(prefs.getBoolean("com.border.light.borderlightwall.enableimage", false));
        image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) showImageSettings.setVisibility(View.VISIBLE);
                else
                    showImageSettings.setVisibility(View.GONE);
                // Unchecking always stores false. Checking stores true only if an image is stored;
                // otherwise the stored flag keeps its old value while the switch stays checked.
                if (!checked || new BackgroundImage().canEnableImage(Border_MainSettings.this)) {
                    prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", checked).apply();
                }
            }
        });
        if (image.isChecked())
            showImageSettings.setVisibility(View.VISIBLE);
        else
            showImageSettings.setVisibility(View.GONE);
        showNotchSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotchSettings.startAnimation(animbounce);
                startActivity(new Intent(Border_MainSettings.this, Border_NotchSetings.class));
                // The ad is shown only once it has finished loading; otherwise the notch screen
                // simply opens.
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        showImageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSettings.startAnimation(animbounce);
                startActivity(new Intent(Border_MainSettings.this, Border_ImgSettings.class));
            }
        });
        findViewById(R.id.copySettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means SettingsTransfer could not export, and nothing is copied.
                String exported = new SettingsTransfer(Border_MainSettings.this).exportSettings();
                if (exported != null) {
                    ((ClipboardManager)Border_MainSettings.this.getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Borderlight border_settings", exported));
                    Toast.makeText(Border_MainSettings.this, "Settings copied to clipboard!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Border_MainSettings.this, "Failed to export border_settings!", Toast.LENGTH_LONG).show();
                }

            }
        });
        findViewById(R.id.importSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty clipboard or an item without text throws here and ends in the
                    // failure toast of the catch block.
                    String text = ((ClipboardManager)Border_MainSettings.this.getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
                    // Prefixed text goes to this class's importSettings. The prefix is 15
                    // characters long, so substring(15) leaves only the JSON: BORDERLIGHT_SET[...]
                    // becomes [...].
                    if (text.startsWith("BORDERLIGHT_SET")) {
                        if (Border_MainSettings.this.importSettings(text.substring(15))) {
                            Toast.makeText(Border_MainSettings.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                            // Restarting with the same intent rebuilds the screen, so every seek
                            // bar and switch rereads the imported values.
                            Intent intent = Border_MainSettings.this.getIntent();
                            Border_MainSettings.this.finish();
                            Border_MainSettings.this.startActivity(intent);
                        } else {
                            Toast.makeText(Border_MainSettings.this, "Failed to import border_settings!", Toast.LENGTH_LONG).show();
                        }
                    } else if (text.startsWith("[") && text.endsWith("]")) {
                        if (new SettingsTransfer(Border_MainSettings.this).importSettings(text)) {
                            Toast.makeText(Border_MainSettings.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                            Intent intent = Border_MainSettings.this.getIntent();
                            Border_MainSettings.this.finish();
                            Border_MainSettings.this.startActivity(intent);
                        } else {
                            Toast.makeText(Border_MainSettings.this, "Failed to import border_settings!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Border_MainSettings.this, "Clipboard does not contain Borderlight border_settings!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(Border_MainSettings.this, "Failed to import border_settings!", Toast.LENGTH_LONG).show();
                }

            }
        });
        // Lets the window extend past the screen decorations.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the image flag, which onActivityResult may have changed. The listener is
        // attached by now, so a change of state also updates the image button's visibility. When
        // the switch turns on, the flag may be stored again.
        Switch image = findViewById(R.id.switchImage);
        image.setChecked(prefs.getBoolean("com.border.light.borderlightwall.enableimage", false));
    }

    @Override
    public void onDestroy() {
        // Releases the ad held in the field, which is the second instance created in onCreate.
        interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
