/*
 * Shows image settings for the border wallpaper and writes them to the same preferences file the
 * wallpaper reads. Four seek bars store visibility and desaturation for the locked and unlocked
 * states. The button opens a system image chooser, and the result is handed to
 * BackgroundImage.setImage. A banner ad is loaded on create and destroyed on destroy. Both the
 * close button and Back open the main settings and finish this screen.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdanex.borderlightedge.R;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class Border_ImgSettings extends AppCompatActivity {
	
	/**
	 * Assigned in onCreate before any seek bar is bound.
	 */
	public SharedPreferences prefs;
	TextView setBgImage, closeImageSettings;
	Animation animbounce;
	private AdView adView;
	
	/**
	 * Shows the stored value (0 if absent) and saves each move under the given key.
	 */
	private void bindSeekBar(int id, final String key){
		SeekBar seek = findViewById(id);
		
		// Set before the listener is attached, so binding itself writes nothing.
		seek.setProgress(prefs.getInt(key, 0));
		
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change is saved at once; the wallpaper reads these keys on its next frame.
				prefs.edit().putInt(key, progress).apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}
	
	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the image picker started below. If setImage throws, the error is
		// printed and shown, and enableimage is not set.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// A successful result with no data leaves everything unchanged.
				if (null == data) return;
				try {
					new BackgroundImage().setImage(data.getData(), this);
					// Runs only if setImage returned without throwing.
					prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", true).apply();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Failed to set the background image!", Toast.LENGTH_LONG).show();
				}

			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Turns the image on every time this screen comes to the front, including the return from
		// the picker.
		prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", true).apply();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.border_img_settings);
		
		// The banner is added to the layout container before loading.
		adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
		
		animbounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
		
		setBgImage = findViewById(R.id.setBgImage);
		closeImageSettings = findViewById(R.id.closeImageSettings);
		prefs = getSharedPreferences("com.border.light.borderlightwall", MODE_PRIVATE);
		
		bindSeekBar(R.id.seekBarVisibilityLocked, "com.border.light.borderlightwall.imagevisibilitylocked");
		bindSeekBar(R.id.seekBarVisibilityUnlocked, "com.border.light.borderlightwall.imagevisibilityunlocked");
		bindSeekBar(R.id.seekBarDesaturationLocked, "com.border.light.borderlightwall.imagedesaturationlocked");
		bindSeekBar(R.id.seekBarDesaturationUnlocked, "com.border.light.borderlightwall.imagedesaturationunlocked");
		
		setBgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBgImage.startAnimation(animbounce);
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(Intent.createChooser(intent, "Select image"), 1);
				
			}
			
		});
		closeImageSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				closeImageSettings.startAnimation(animbounce);
				startActivity(new Intent(Border_ImgSettings.this.getApplicationContext(), Border_MainSettings.class));
				// Finishing after starting the main settings keeps this screen off the back stack.
				Border_ImgSettings.this.finish();
			}
			
		});
		
		// FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	@Override
	public void onDestroy() {
		// The ad is released before the activity tears down.
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like the close button, without the bounce animation.
		startActivity(new Intent(getApplicationContext(), Border_MainSettings.class));
		Border_ImgSettings.this.finish();
	}
}
