/*
 * Runs a live wallpaper that draws a rotating blue-red-green gradient stroke along the screen
 * outline, which has rounded corners and an optional notch, over an optional background image.
 * onSurfaceChanged sets the sizes, paints, preferences and listener, then builds the paths and
 * loads the image. onVisibilityChanged posts RedrawRunnable, and drawFrame reposts it after every
 * frame, so frames run back to back while the wallpaper is visible. Preference changes rebuild the
 * paths or reload the image. Keyguard checks record when the device unlocks, and getFadeProgress
 * uses that time to blend border size, image brightness and saturation from their locked values to
 * their unlocked ones.
 */
package com.ixdanex.borderlightedge.activities;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.RequiresApi;

import com.ixdanex.borderlightedge.R;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;

/**
 * Only creates the engine; all drawing state lives in BorderEngine.
 */
public class Border_BorderlightWallpaperService extends WallpaperService{

	@Override
	public Engine onCreateEngine() {
		return new BorderEngine(this);
	}
	
	private class BorderEngine extends Engine{
		
		/**
		 * Runs one frame. drawFrame posts this same instance again, so the loop runs until
		 * visibility goes off or onDestroy removes the callback.
		 */
		class RedrawRunnable implements Runnable{
			
			final BorderEngine engine;
			
			RedrawRunnable(BorderEngine engine){
				this.engine = engine;
			}
			
			@Override
			@RequiresApi(api = Build.VERSION_CODES.M)
			public void run() {
				engine.drawFrame();
			}
			
		}
		
		class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener{
			
			final BorderEngine engine;
			
			PreferenceListener(BorderEngine engine){
				this.engine = engine;
			}
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Any key that changes the outline shape rebuilds bPath and sPath, and the next
				// frame draws with them.
				if (key.equals("com.border.light.borderlightwall.enablenotch") || key.equals("com.border.light.borderlightwall.radiustop") || key.equals("com.border.light.borderlightwall.radiusbottom") || key.equals("com.border.light.borderlightwall.notchwidth") || key.equals("com.border.light.borderlightwall.notchheight") || key.equals("com.border.light.borderlightwall.notchradiustop") || key.equals("com.border.light.borderlightwall.notchradiusbottom") || key.equals("com.border.light.borderlightwall.notchfullnessbottom")){
					synchronized (this) {
						updatePath();
					}
				} else if(key.equals("com.border.light.borderlightwall.hasnewimage")){
					// hasnewimage works as a one-shot flag. Writing false fires this listener
					// again, but getBoolean then returns false, so the image loads only once.
					if(engine.prefs.getBoolean("com.border.light.borderlightwall.hasnewimage", false)){
						engine.prefs.edit().putBoolean("com.border.light.borderlightwall.hasnewimage", false).apply();
						loadImage();
					}
				}
			}
			
		}
		
		public SharedPreferences prefs;
		/**
		 * bPath is stroked with the gradient. sPath is the same outline with an inverse fill, and
		 * filling it covers everything outside the outline.
		 */
		private Path bPath;
		private Path sPath;
		private Paint fPaint;
		private Paint sPaint;
		private SweepGradient sGrad;
		private int screenWidth;
		private int screenHeight;
		private boolean visible;
		private boolean landscape;
		private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
		private Runnable drawRunnable = new RedrawRunnable(this);
		private SurfaceHolder surfaceHolder;
		private Handler handler = new Handler();
		/**
		 * nanoTime of the last switch to visible. unlockTime is the nanoTime of the last keyguard
		 * exit, or 0 when the wallpaper became visible already unlocked.
		 */
		private long visibleSince = 0;
		private long unlockTime = 0;
		private Bitmap image;
		private ColorMatrix cm;
		private ColorMatrixColorFilter fil;
		private ColorMatrix cm2;
		private Paint iPaint;
		private boolean inKeyguard;
		private boolean justUnlocked;
		final Border_BorderlightWallpaperService service;

		public BorderEngine(Border_BorderlightWallpaperService service) {
			this.service = service;
		}
		
		// Builds the screen outline (rounded corners, optional notch) and its inverse mask
		public void updatePath(){
			
			//Preferences
			float radiusTop = prefs.getInt("com.border.light.borderlightwall.radiustop", 0);
			float radiusBottom = prefs.getInt("com.border.light.borderlightwall.radiusbottom", 0);
			
			float notchHeight = prefs.getInt("com.border.light.borderlightwall.notchheight", 0);
			// The stored value is doubled, so it is used as half the notch width.
			float notchWidth = prefs.getInt("com.border.light.borderlightwall.notchwidth", 0) * 2;
			
			float notchRadiusTop = prefs.getInt("com.border.light.borderlightwall.notchradiustop", 0);
			float notchRadiusBottom = prefs.getInt("com.border.light.borderlightwall.notchradiusbottom", 0);
			
			// The 2 extra pixels, with the moveTo at sWidth - 1, put the outline from -1 to
			// screenWidth + 1 across and from -1 to screenHeight + 1 down, one pixel past each
			// edge.
			float sWidth = screenWidth + 2;
			float sHeight = screenHeight + 2;
			
			// Each straight top segment beside the notch gets half of what is left. Example:
			// screenWidth 1080 (sWidth 1082), radiusTop 40, notch pref 100 (width 200) gives (1082
			// - 80 - 200) / 2 = 401.
			float notchStartRX = ((sWidth - radiusTop - radiusTop) - notchWidth) / 2;
			
			// Pref 0 makes the control point of each lower notch curve (-r, 0) relative to its
			// start. Pref 100 makes it (0, r). Values in between slide it along that diagonal.
			float fullness = 1F - (prefs.getInt("com.border.light.borderlightwall.notchfullnessbottom", 0) / 100f);
			float notchRadiusBottomVirtual = notchRadiusBottom * fullness;
			
			bPath = new Path();
			bPath.moveTo(sWidth - 1, radiusTop - 1);
			
			bPath.rQuadTo(0, -radiusTop, -radiusTop, -radiusTop);
			
			if(!landscape && prefs.getBoolean("com.border.light.borderlightwall.enablenotch", false)){
				// Subtracting notchRadiusTop leaves room for the notch corner curve. The notch
				// branch covers exactly sWidth - 2 * radiusTop horizontally, the same as the else
				// branch.
				bPath.rLineTo(-(notchStartRX - notchRadiusTop), 0);
				
				bPath.rQuadTo(-notchRadiusTop, 0, -notchRadiusTop, notchRadiusTop);
				
				// The straight side is whatever notchHeight leaves after both notch corner radii.
				bPath.rLineTo(0, notchHeight - notchRadiusTop - notchRadiusBottom);
				
				bPath.rQuadTo(-notchRadiusBottomVirtual, notchRadiusBottom - notchRadiusBottomVirtual, -notchRadiusBottom, notchRadiusBottom);
				
				bPath.rLineTo(-notchWidth + notchRadiusBottom + notchRadiusBottom, 0);
				
				bPath.rQuadTo(-notchRadiusBottom + notchRadiusBottomVirtual, -notchRadiusBottomVirtual, -notchRadiusBottom, -notchRadiusBottom);
				
				bPath.rLineTo(0, -notchHeight + notchRadiusTop + notchRadiusBottom);
				
				bPath.rQuadTo(0, -notchRadiusTop, -notchRadiusTop, -notchRadiusTop);
				
				bPath.rLineTo(-(notchStartRX - notchRadiusTop), 0);
			} else {
				bPath.rLineTo(-(sWidth - radiusTop - radiusTop), 0);
			}
			
			bPath.rQuadTo(-radiusTop, 0, -radiusTop, radiusTop);
			
			bPath.rLineTo(0, (sHeight - radiusTop - radiusBottom));
			
			bPath.rQuadTo(0, radiusBottom, radiusBottom, radiusBottom);
			
			bPath.rLineTo((sWidth - radiusBottom - radiusBottom), 0);
			
			bPath.rQuadTo(radiusBottom, 0, radiusBottom, -radiusBottom);
			
			bPath.rLineTo(0, -(sHeight - radiusTop - radiusBottom));
			
			bPath.close();
			
			sPath = new Path(bPath);
			
			// With INVERSE_EVEN_ODD, filling this path paints only outside the outline.
			sPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		}
		
		@RequiresApi(api = Build.VERSION_CODES.M)
		public void drawFrame(){
			// While hidden nothing is drawn or reposted, so the loop stops.
			if (this.visible) {
				updateKeyguardState();
				
				Canvas canvas = surfaceHolder.getSurface().lockHardwareCanvas();
				// In landscape the fields hold portrait sizes. Rotating -90 maps (x, y) to (y,
				// -x), and shifting by screenWidth gives (y, screenWidth - x), which lands on the
				// landscape surface.
				if(landscape){
					Matrix m = new Matrix();
					m.preRotate(-90);
					m.postTranslate(0, screenWidth);
					canvas.setMatrix(m);
				}
				
				// milliseconds since becoming visible, after a 300 ms delay
				int time = (int) ((System.nanoTime() - (visibleSince + 300000000L)) / 1000000L);
				
				OvershootInterpolator interpol = new OvershootInterpolator();
				// time is clamped to 0..1000 ms, so the border stays at 0 for the first 300 ms,
				// then grows over one second. The overshoot briefly makes it larger than its set
				// size.
				float grow = interpol.getInterpolation(Math.max(Math.min(time, 1000), 0) / 1000f);
				
				float borderSize = lerp(prefs.getInt("com.border.light.borderlightwall.bordersizelockscreen", 20), prefs.getInt("com.border.light.borderlightwall.bordersize", 20), getFadeProgress());
				
				borderSize = grow * borderSize;
				
				// Clears the last frame, which the surface still holds.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				if (image != null && prefs.getBoolean("com.border.light.borderlightwall.enableimage", false)){
					// Centres the image by integer division. A 1200-pixel-wide image on a 1080
					// screen gets x = -60 and overhangs both sides.
					float x = (screenWidth - image.getWidth())/2; 
					float y = (screenHeight - image.getHeight())/2;
					
					// Desaturation percent becomes saturation: 50 gives 0.5, 100 gives 0 (grey).
					float sl = 1F - (prefs.getInt("com.border.light.borderlightwall.imagedesaturationlocked", 50) / 100F);
					float su = 1F - (prefs.getInt("com.border.light.borderlightwall.imagedesaturationunlocked", 50) / 100F);
					float vl = prefs.getInt("com.border.light.borderlightwall.imagevisibilitylocked", 50) / 100F;
					float vu = prefs.getInt("com.border.light.borderlightwall.imagevisibilityunlocked", 50) / 100F;
					
					float v = lerp(vl, vu, getFadeProgress());
					float s = lerp(sl, su, getFadeProgress());
					
					// setSaturation and setScale reset their matrices, so nothing builds up across
					// frames. Example: v = 0.5 halves RGB and keeps alpha.
					cm.setSaturation(s);
					cm2.setScale(v, v, v, 1);
					cm.postConcat(new ColorMatrix(cm2));
					iPaint.setColorFilter(new ColorMatrixColorFilter(cm));
					canvas.drawBitmap(image, x, y, iPaint);
				}
				
				// Angle in degrees. At the default cyclespeed 10 the divisor is 11^1.3 ≈ 22.6,
				// about 44° per second. At speed 20 it is 1000° per second.
				double angle = time / Math.pow(21 - prefs.getInt("com.border.light.borderlightwall.cyclespeed", 10), 1.3);
				
				Matrix m = new Matrix();
				// Rotating about the screen centre, which is also the gradient centre, spins the
				// colours in place.
				m.preRotate((float) angle, screenWidth / 2, screenHeight / 2);
				sGrad.setLocalMatrix(m);
				sPaint.setStrokeWidth(borderSize);
				// A stroke width of 0 draws a hairline in Android, so it is skipped while grow is
				// near 0.
				if(borderSize > 0.001F){
					canvas.drawPath(bPath, sPaint);
				}
				
				// Drawn last, the black mask hides the outer half of the centred stroke and any
				// image overhang.
				canvas.drawPath(sPath, fPaint);
				surfaceHolder.getSurface().unlockCanvasAndPost(canvas);
				this.handler.post(this.drawRunnable);
			}
		}
		
		public void loadImage(){
			// Replaces the current bitmap. drawFrame skips the image while it is null.
			image = new BackgroundImage().loadDefaultImage(service.getApplicationContext());
		}
		
		/**
		 * The result is 0 on the keyguard and 1 when the wallpaper became visible already
		 * unlocked. Otherwise it ramps from 0 to 1 after unlockTime: over 120 ms if the unlock
		 * came within 200 ms of becoming visible, else over 500 ms. Example: 250 ms into the 500
		 * ms ramp gives 0.5.
		 */
		private float getFadeProgress(){
			if(inKeyguard){
				return 0F;
			} else if(justUnlocked){
				return 1F;
			} else {
				if(unlockTime - visibleSince < 200000000){
					return Math.min(1F, (System.nanoTime()-unlockTime)/1000000/120F);
				} else {
					return Math.min(1F, (System.nanoTime()-unlockTime)/1000000/500F);
				}
			}
		}
		
		private void updateKeyguardState(){
			KeyguardManager km = (KeyguardManager) this.service.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			// unlockTime is set only on a locked-to-unlocked transition, not on every unlocked
			// frame.
			if(km.inKeyguardRestrictedInputMode()){
				inKeyguard = true;
			} else {
				if(inKeyguard){
					inKeyguard = false;
					unlockTime = System.nanoTime();
				}
			}
		}
		
		@Override
		@RequiresApi(api = Build.VERSION_CODES.O_MR1)
		public WallpaperColors onComputeColors() {
			// Colours always come from the app icon resource, not from the drawn frame.
			return WallpaperColors.fromBitmap(BitmapFactory.decodeResource(service.getResources(), R.drawable.icon));
		}
		
		@Override
		public void onCreate(final SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			this.surfaceHolder = surfaceHolder;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			this.handler.removeCallbacks(this.drawRunnable);
			if(prefListener != null){
				prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
			}
		}
		
		@Override
		public void onSurfaceChanged(final SurfaceHolder sh, final int format, int width, int height) {
			super.onSurfaceChanged(sh, format, width, height);
			
			// In landscape, width and height are swapped so the fields always hold portrait
			// dimensions, which the rotation in drawFrame relies on.
			if(service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				screenWidth = height;
				screenHeight = width;
				landscape = true;
			} else {
				screenWidth = width;
				screenHeight = height;
				landscape = false;
			}
			
			fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fPaint.setStyle(Paint.Style.FILL);
			fPaint.setColor(Color.BLACK);
			
			sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sPaint.setStyle(Paint.Style.STROKE);
			sPaint.setColor(Color.WHITE);
			
			iPaint = new Paint();
			iPaint.setColor(Color.WHITE);
			
			cm = new ColorMatrix();
			cm2 = new ColorMatrix();
			// Sets up an identity filter; drawFrame replaces it every frame.
			cm.postConcat(cm2);
			fil = new ColorMatrixColorFilter(cm);
			iPaint.setColorFilter(fil);
			
			// The colour list starts and ends with blue, so the sweep joins without a seam. Null
			// positions spread the colours evenly.
			sGrad = new SweepGradient(screenWidth / 2, screenHeight / 2, new int[] {Color.BLUE, Color.RED, Color.GREEN, Color.BLUE}, null);
			
			sPaint.setShader(sGrad);
			
			// prefs is assigned here, so updatePath and drawFrame must not run before the first
			// surface change. The listener of an earlier surface change is replaced, not added to.
			prefs = service.getSharedPreferences("com.border.light.borderlightwall", MODE_PRIVATE);
			if(prefListener != null){
				prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
			}
			prefListener = new PreferenceListener(this);
			prefs.registerOnSharedPreferenceChangeListener(prefListener);
			
			updatePath();
			loadImage();
		}
		
		@Override
		public void onVisibilityChanged(final boolean visible) {
			this.visible = visible;
			if (!visible) {
				this.handler.removeCallbacks(this.drawRunnable);
			} else {
				visibleSince = System.nanoTime();
				updateKeyguardState();
				// Becoming visible while already unlocked skips the fade, so the unlocked values
				// apply at once.
				justUnlocked = !inKeyguard;
				if(justUnlocked){
					unlockTime = 0;
				}
				this.handler.post(this.drawRunnable);
			}
		}
		
		private float lerp(float a, float b, float f){
			// f = 0 gives a, f = 1 gives b. Overshoot values of f go past b.
			return a + f * (b - a);
		}

	}
	
}
