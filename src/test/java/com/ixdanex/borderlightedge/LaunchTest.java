/*
 * Robolectric tests of the way into and out of the app: the launcher entry, the splash delay, and
 * the activate screen's chooser request with its hand-over once the wallpaper is active. They also
 * cover the deactivate button and the privacy page. activateWallpaper makes this app's service the
 * current live wallpaper through the shadowed WallpaperManager. assertStarted from SettingsTest
 * pops the next intent a screen started.
 */
package com.ixdanex.borderlightedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;


import com.ixdanex.borderlightedge.activities.Border_Activate;
import com.ixdanex.borderlightedge.activities.Border_BorderlightWallpaperService;
import com.ixdanex.borderlightedge.activities.Border_MainSettings;
import com.ixdanex.borderlightedge.activities.Border_Privacy;
import com.ixdanex.borderlightedge.activities.Border_Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.Scanner;

/** The launcher's way to the activate screen, activation, deactivation and the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, Border_BorderlightWallpaperService.class);

    /**
     * setWallpaperComponent needs SET_WALLPAPER_COMPONENT; granting it on the shadow application
     * lets the call go through, after which getWallpaperInfo reports this service.
     */
    private void activateWallpaper() {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(service);
    }

    @Test
    public void launcherShowsSplashThenActivateScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Border_Start.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(Border_Start.class, launch).setup().get();
        // Nothing is started during setup, so the splash waits for a delayed post.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Advances the main looper's clock by 250 ms and runs the posts that fall due by then.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        SettingsTest.assertStarted(start, Border_Activate.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void activateAsksForThisWallpaperAndHandsOverOnceActive() {
        Border_Activate activate = Robolectric.buildActivity(Border_Activate.class).setup().get();
        activate.findViewById(R.id.activate).performClick();
        Intent chooser = shadowOf(activate).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(service, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The activate screen stays open until the wallpaper really is active.
        assertTrue(!activate.isFinishing());

        activateWallpaper();
        // The wallpaper's declared settings screen is the main settings.
        assertEquals(Border_MainSettings.class.getName(),
                WallpaperManager.getInstance(app).getWallpaperInfo().getSettingsActivity());
        // A fresh activity is built because setup runs onResume, where the package check now
        // passes.
        activate = Robolectric.buildActivity(Border_Activate.class).setup().get();
        SettingsTest.assertStarted(activate, Border_MainSettings.class);
        assertTrue(activate.isFinishing());
    }

    @Test
    public void deactivateClearsOnlyThisWallpaper() {
        Border_MainSettings settings = Robolectric.buildActivity(Border_MainSettings.class).setup().get();
        // With no wallpaper of this app active, the deactivate button starts nothing.
        settings.findViewById(R.id.diactive).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());

        activateWallpaper();
        settings.findViewById(R.id.diactive).performClick();
        // Once this wallpaper is active, the same button leads back to the activate screen.
        SettingsTest.assertStarted(settings, Border_Activate.class);
    }

    @Test
    public void privacyPageShowsThePolicyAsset() throws Exception {
        Border_Activate activate = Robolectric.buildActivity(Border_Activate.class).setup().get();
        activate.findViewById(R.id.privacy).performClick();
        Intent intent = shadowOf(activate).getNextStartedActivity();
        assertEquals(Border_Privacy.class.getName(), intent.getComponent().getClassName());

        Border_Privacy privacy = Robolectric.buildActivity(Border_Privacy.class, intent).setup().get();
        WebView webView = privacy.findViewById(R.id.webview);
        // The shadow WebView records the last URL loaded, here the bundled policy asset.
        assertEquals("file:///android_asset/privacyPolicy.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = privacy.getAssets().open("privacyPolicy.html")) {
            // The \A delimiter makes the scanner read the whole asset as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Privacy policy"));
        }
    }
}
