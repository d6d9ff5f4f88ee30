// Stands in for the host's missing SDK 36 class, which Robolectric's wallpaper shadow names at SDK 35.
package android.app.wallpaper;

public class WallpaperDescription {
}
