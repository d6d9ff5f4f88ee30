/*
 * Robolectric tests with native graphics that hand a generated PNG back as the picker result to
 * the image and main settings screens, then check through BackgroundImage what was stored.
 * pickedImage writes a solid bitmap into the cache and returns its file Uri, which the content
 * resolver opens as it would a picked file. The preferences handle reads the same file that
 * BackgroundImage flags hasnewimage in.
 */
package com.ixdanex.borderlightedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.ixdanex.borderlightedge.activities.Border_ImgSettings;
import com.ixdanex.borderlightedge.activities.Border_MainSettings;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The picked background image, scaled to the screen width. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.border.light.borderlightwall", Context.MODE_PRIVATE);

    /** A solid PNG of the given size, as a picker would hand it back. */
    static Uri pickedImage(Context context, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void pickedImageIsStoredAtScreenWidth() throws Exception {
        Border_ImgSettings settings = Robolectric.buildActivity(Border_ImgSettings.class).setup().get();
        settings.findViewById(R.id.setBgImage).performClick();
        // The click must start a chooser for request code 1, and the result below is sent back to
        // that same request.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pickedImage(app, 100, 50, Color.RED)));
        Bitmap stored = new BackgroundImage().loadDefaultImage(app);
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // A 100 by 50 picture scaled to the screen width keeps its 2:1 ratio, so a 320 pixel wide
        // screen gives 320 by 160.
        assertEquals(screenWidth, stored.getWidth());
        assertEquals(screenWidth / 2, stored.getHeight());
        assertEquals(Color.RED, stored.getPixel(screenWidth / 2, 10));
        // setImage writes only hasnewimage, so enableimage being true shows the screen turned the
        // image on after storing it.
        assertTrue(prefs.getBoolean("com.border.light.borderlightwall.enableimage", false));
        assertTrue(prefs.getBoolean("com.border.light.borderlightwall.hasnewimage", false));

        // Closing goes back to the main settings and finishes this screen.
        settings.findViewById(R.id.closeImageSettings).performClick();
        SettingsTest.assertStarted(settings, Border_MainSettings.class);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void unreadableImageStoresNothing() {
        // Points at a file that is never written, so opening it throws and setImage stores
        // nothing.
        Intent missing = new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        Border_MainSettings settings = Robolectric.buildActivity(Border_MainSettings.class).setup().get();
        prefs.edit().putBoolean("com.border.light.borderlightwall.enableimage", true).commit();
        settings.onActivityResult(1, Activity.RESULT_OK, missing);
        assertFalse(new BackgroundImage().canEnableImage(app));
        assertNull(new BackgroundImage().loadDefaultImage(app));
        // The default of true means this passes only if false was stored, not merely if the key is
        // missing.
        assertFalse(prefs.getBoolean("com.border.light.borderlightwall.enableimage", true));
        assertFalse(prefs.getBoolean("com.border.light.borderlightwall.hasnewimage", false));

        Border_ImgSettings imgSettings = Robolectric.buildActivity(Border_ImgSettings.class).setup().get();
        // The same failed result on the image screen must end in this toast.
        imgSettings.onActivityResult(1, Activity.RESULT_OK, missing);
        assertEquals("Failed to set the background image!", ShadowToast.getTextOfLatestToast());
    }
}
