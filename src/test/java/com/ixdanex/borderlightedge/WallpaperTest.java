/*
 * Robolectric tests with native graphics that run the wallpaper engine on the surface of a 320 by
 * 480 ImageReader and read its frames back as pixels. start creates the engine from the service
 * and calls onCreate, onSurfaceChanged and onVisibilityChanged in the order the system would.
 * frame then waits out the animations, runs one main looper task and decodes the next image. The
 * tests set preferences before start or while the engine runs, checking the outline, the notch,
 * the background image, the lock-screen border and the colours the engine reports.
 */
package com.ixdanex.borderlightedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;

import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ixdanex.borderlightedge.activities.Border_BorderlightWallpaperService;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.nio.ByteBuffer;
import java.util.List;

/** The wallpaper draws its border from the settings and follows them while it runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private static final int W = 320;
    private static final int H = 480;
    private static final String KEY = "com.border.light.borderlightwall.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.border.light.borderlightwall", Context.MODE_PRIVATE);
    /**
     * Up to 8 images can be held; each frame call acquires one and closes it again.
     */
    private final ImageReader reader = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 8);
    private WallpaperService.Engine engine;

    @After
    public void closeReader() {
        reader.close();
    }

    private void start() {
        engine = Robolectric.setupService(Border_BorderlightWallpaperService.class).onCreateEngine();
        SurfaceHolder holder = new Holder(reader.getSurface());
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
        engine.onVisibilityChanged(true);
    }

    /** Lets the border grow to its full size, runs one frame and returns its pixels as ARGB. */
    private int[] frame() throws InterruptedException {
        // The engine times the growth and the unlock fade with System.nanoTime, the real clock.
        Thread.sleep(1400);
        // Runs exactly one queued main looper task before the next image is read.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Red and blue may stand in either order on the host, so the colours checked below have equal red and blue.
        int[] pixels = new int[W * H];
        try (Image image = reader.acquireNextImage()) {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    // Row stride can exceed W times the pixel stride, so each row is addressed by
                    // its stride; the bytes are read as red, green, blue, alpha.
                    int i = y * plane.getRowStride() + x * plane.getPixelStride();
                    pixels[y * W + x] = Color.argb(buffer.get(i + 3) & 255, buffer.get(i) & 255, buffer.get(i + 1) & 255, buffer.get(i + 2) & 255);
                }
            }
        }
        return pixels;
    }

    private static boolean black(int[] frame, int x, int y) {
        return frame[y * W + x] == Color.BLACK;
    }

    private static boolean coloured(int[] frame, int x, int y) {
        int c = frame[y * W + x];
        // Any opaque pixel whose channels sum above 150 counts, so the check does not depend on
        // the border's current hue.
        return Color.alpha(c) == 255 && Color.red(c) + Color.green(c) + Color.blue(c) > 150;
    }

    @Test
    public void drawsTheBorderAlongTheOutline() throws Exception {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), 0);
        // The service answers the wallpaper service intent, so the system can list it.
        assertEquals(Border_BorderlightWallpaperService.class.getName(), services.get(0).serviceInfo.name);
        new BackgroundImage().setImage(ImageTest.pickedImage(app, 100, 50, Color.MAGENTA), app);
        prefs.edit().putInt(KEY + "radiustop", 40).putInt(KEY + "radiusbottom", 40).putInt(KEY + "bordersize", 20)
                .putBoolean(KEY + "enablenotch", true).putInt(KEY + "notchwidth", 30).putInt(KEY + "notchheight", 40)
                .putBoolean(KEY + "enableimage", true).putInt(KEY + "imagevisibilityunlocked", 100)
                .putInt(KEY + "imagedesaturationunlocked", 0).commit();
        start();
        int[] frame = frame();
        // Points on the left, bottom and top bands must be coloured. The two corners, outside the
        // 40 pixel radius, and the middle of the 30 by 40 notch at the top must stay black.
        assertTrue(coloured(frame, 3, H / 2));
        assertTrue(coloured(frame, W / 2, H - 3));
        assertTrue(coloured(frame, 30, 3));
        assertTrue(black(frame, 1, 1));
        assertTrue(black(frame, W - 2, H - 2));
        assertTrue(black(frame, W / 2, 20));
        // Row 100 in the middle stays fully transparent, while the screen centre shows the picture
        // in exact magenta at full visibility and no desaturation.
        assertEquals(0, Color.alpha(frame[100 * W + W / 2]));
        assertEquals(Color.MAGENTA, frame[H / 2 * W + W / 2]);

        // Changed while the engine runs: half visibility and full desaturation must turn the
        // centre grey, with green at 36 give or take 3.
        prefs.edit().putInt(KEY + "imagevisibilityunlocked", 50).putInt(KEY + "imagedesaturationunlocked", 100).commit();
        int grey = frame()[H / 2 * W + W / 2];
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        assertEquals(36, Color.green(grey), 3);
    }

    @Test
    public void followsShapeKeysAndNewImages() throws Exception {
        prefs.edit().putInt(KEY + "notchwidth", 30).putInt(KEY + "notchheight", 40)
                .putBoolean(KEY + "enableimage", true).putInt(KEY + "imagevisibilityunlocked", 100)
                .putInt(KEY + "imagedesaturationunlocked", 0).commit();
        start();
        int[] frame = frame();
        // Before the notch is on and while no image is stored, the top middle and the centre are
        // transparent even though enableimage is true.
        assertEquals(0, Color.alpha(frame[20 * W + W / 2]));
        assertEquals(0, Color.alpha(frame[H / 2 * W + W / 2]));

        prefs.edit().putBoolean(KEY + "enablenotch", true).apply();
        new BackgroundImage().setImage(ImageTest.pickedImage(app, 100, 50, Color.GREEN), app);
        // hasnewimage is already false when setImage returns, so the running engine has reacted to
        // the flag and cleared it.
        assertFalse(prefs.getBoolean(KEY + "hasnewimage", true));
        frame = frame();
        // The next frame shows the notch and the new green picture.
        assertTrue(black(frame, W / 2, 20));
        assertEquals(Color.GREEN, frame[H / 2 * W + W / 2]);

        engine.onSurfaceChanged(new Holder(reader.getSurface()), PixelFormat.RGBA_8888, W, H);
        engine.onDestroy();
        // After onDestroy a new flag stays set, so the destroyed engine no longer clears it.
        prefs.edit().putBoolean(KEY + "hasnewimage", true).commit();
        assertTrue(prefs.getBoolean(KEY + "hasnewimage", false));
    }

    @Test
    public void lockScreenBorderGrowsToUnlockedSize() throws Exception {
        // The lock screen has a 4 pixel border against 40 when unlocked; x = 10 lies outside the
        // first and inside the second.
        prefs.edit().putInt(KEY + "bordersizelockscreen", 4).putInt(KEY + "bordersize", 40).commit();
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
        // Makes the keyguard manager report restricted input mode, the lock-screen state.
        keyguard.setinRestrictedInputMode(true);
        start();
        assertFalse(coloured(frame(), 10, H / 2));
        keyguard.setinRestrictedInputMode(false);
        // The frame right after unlocking isn't checked; the one after it, 1.4 s later, must show
        // the wide border.
        frame();
        assertTrue(coloured(frame(), 10, H / 2));
    }

    @Test
    public void coloursComeFromTheIcon() {
        start();
        WallpaperColors colours = engine.onComputeColors();
        int primary = colours.getPrimaryColor().toArgb();
        // The primary colour reported must lie within 16 of 0x20 red and 0xE0 blue.
        assertTrue(Math.abs(Color.blue(primary) - 0xE0) < 16 && Math.abs(Color.red(primary) - 0x20) < 16);
    }

    /** The surface the engine draws on: an ImageReader's, so that the test reads its frames. */
    private static class Holder implements SurfaceHolder {
        private final Surface surface;

        Holder(Surface surface) {
            this.surface = surface;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * lockCanvas returns null here, so whatever the test reads must have been drawn through
         * the Surface.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
    }
}
