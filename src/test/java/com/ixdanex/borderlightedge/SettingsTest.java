/*
 * Robolectric tests that the settings screens write each seek bar and switch to the shared
 * preferences and move between screens. They also check that settings go to and from the
 * clipboard. Export is checked by a round trip through the copy and import buttons; import is also
 * fed a BORDERLIGHT_SET JSON text and foreign or broken clipboard contents. The helpers build a
 * main settings screen, fill or clear the clipboard before pressing import, and return the latest
 * toast, which is the only result the import reports.
 */
package com.ixdanex.borderlightedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.ixdanex.borderlightedge.activities.Border_ImgSettings;
import com.ixdanex.borderlightedge.activities.Border_MainSettings;
import com.ixdanex.borderlightedge.activities.Border_NotchSetings;
import com.ixdanex.borderlightedge.adapter.BackgroundImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The settings screens store what they show, and settings go through the clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private static final String KEY = "com.border.light.borderlightwall.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.border.light.borderlightwall", Context.MODE_PRIVATE);

    private Border_MainSettings mainSettings() {
        return Robolectric.buildActivity(Border_MainSettings.class).setup().get();
    }

    /**
     * Pops the next intent the screen started, so a test must call this once for each start it
     * expects.
     */
    static void assertStarted(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets bar i to 11 + i and reads the key at once; both apply and commit update the in-memory
     * preferences immediately, so the check holds either way.
     */
    private void moveBars(Activity screen, int[] bars, String[] keys) {
        for (int i = 0; i < bars.length; i++) {
            ((SeekBar) screen.findViewById(bars[i])).setProgress(11 + i);
            assertEquals(keys[i], 11 + i, prefs.getInt(KEY + keys[i], 0));
        }
    }

    private String importFromClipboard(String text) {
        Border_MainSettings settings = mainSettings();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // A null text clears the clipboard, for the empty-clipboard case.
        if (text == null) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("test", text));
        }
        settings.findViewById(R.id.importSettings).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void mainSettingsStoreBarsAndSwitches() throws Exception {
        Border_MainSettings settings = mainSettings();
        // The speed bar's maximum is 20.
        assertEquals(20, ((SeekBar) settings.findViewById(R.id.seekBarSpeed)).getMax());
        moveBars(settings, new int[] {R.id.seekBarSpeed, R.id.seekBarBorderSize, R.id.seekBarRadiusTop, R.id.seekBarRadiusBottom},
                new String[] {"cyclespeed", "bordersize", "radiustop", "radiusbottom"});

        View notchLink = settings.findViewById(R.id.showNotchSettings);
        // The notch settings link is hidden until the notch switch is turned on.
        assertEquals(View.GONE, notchLink.getVisibility());
        settings.findViewById(R.id.switchNotch).performClick();
        assertTrue(prefs.getBoolean(KEY + "enablenotch", false));
        assertEquals(View.VISIBLE, notchLink.getVisibility());
        notchLink.performClick();
        assertStarted(settings, Border_NotchSetings.class);

        View imageSwitch = settings.findViewById(R.id.switchImage);
        imageSwitch.performClick();
        // With no stored image, the switch cannot turn the image on.
        assertFalse(prefs.getBoolean(KEY + "enableimage", false));
        settings.findViewById(R.id.showImageSettings).performClick();
        assertStarted(settings, Border_ImgSettings.class);
        imageSwitch.performClick();
        // A 10 by 10 image is stored between the clicks so that the last click finds a file and
        // enableimage is stored as true.
        new BackgroundImage().setImage(ImageTest.pickedImage(app, 10, 10, Color.RED), app);
        imageSwitch.performClick();
        assertTrue(prefs.getBoolean(KEY + "enableimage", false));
    }

    @Test
    public void notchSettingsStoreBarsAndReturn() {
        Border_NotchSetings notch = Robolectric.buildActivity(Border_NotchSetings.class).setup().get();
        moveBars(notch, new int[] {R.id.seekBarNotchWidth, R.id.seekBarNotchHeight, R.id.seekBarNotchRadiusTop,
                        R.id.seekBarNotchRadiusBottom, R.id.seekBarNotchFullness},
                new String[] {"notchwidth", "notchheight", "notchradiustop", "notchradiusbottom", "notchfullnessbottom"});
        notch.findViewById(R.id.closeNotchSettings).performClick();
        assertStarted(notch, Border_MainSettings.class);
        assertTrue(notch.isFinishing());

        notch = Robolectric.buildActivity(Border_NotchSetings.class).setup().get();
        // Back also returns to the main settings.
        notch.onBackPressed();
        assertStarted(notch, Border_MainSettings.class);
    }

    @Test
    public void copiedSettingsImportBack() {
        prefs.edit().putInt(KEY + "radiusbottom", 33).putInt(KEY + "radiustop", 22).putInt(KEY + "cyclespeed", 5)
                .putBoolean(KEY + "enablenotch", true).commit();
        mainSettings().findViewById(R.id.copySettings).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Clearing first proves the values below come from the import and not from what was left
        // over.
        prefs.edit().clear().commit();

        // The copied text restores all four values, the boolean included.
        assertEquals("Settings successfully imported from clipboard", importFromClipboard(copied));
        assertEquals(33, prefs.getInt(KEY + "radiusbottom", 0));
        assertEquals(22, prefs.getInt(KEY + "radiustop", 0));
        assertEquals(5, prefs.getInt(KEY + "cyclespeed", 0));
        assertTrue(prefs.getBoolean(KEY + "enablenotch", false));
    }

    @Test
    public void jsonSettingsImportEachType() {
        // In this JSON, 42.9 for an int key must be stored as 42, the type names differ in case,
        // and a float key outside the exported lists is stored as well.
        String json = "BORDERLIGHT_SET[{\"key\":\"" + KEY + "bordersize\",\"type\":\"int\",\"value\":42.9},"
                + "{\"key\":\"" + KEY + "enablenotch\",\"type\":\"Boolean\",\"value\":true},"
                + "{\"key\":\"" + KEY + "scale\",\"type\":\"float\",\"value\":0.5}]";
        assertEquals("Settings successfully imported from clipboard", importFromClipboard(json));
        assertEquals(42, prefs.getInt(KEY + "bordersize", 0));
        assertTrue(prefs.getBoolean(KEY + "enablenotch", false));
        assertEquals(0.5f, prefs.getFloat(KEY + "scale", 0), 0);
    }

    @Test
    public void foreignOrMalformedClipboardChangesNothing() {
        prefs.edit().putInt(KEY + "bordersize", 7).commit();
        // Plain text such as hello gets its own message. Bracketed text that doesn't decode, the
        // prefix without an array, and an empty clipboard each fail.
        assertEquals("Clipboard does not contain Borderlight border_settings!", importFromClipboard("hello"));
        assertEquals("Failed to import border_settings!", importFromClipboard("[not settings]"));
        assertEquals("Failed to import border_settings!", importFromClipboard("BORDERLIGHT_SET{}"));
        assertEquals("Failed to import border_settings!", importFromClipboard(null));
        assertEquals(7, prefs.getInt(KEY + "bordersize", 0));
        // Only the one key set above remains, so no failed import wrote anything.
        assertEquals(1, prefs.getAll().size());
    }
}
