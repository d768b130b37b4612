/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, an SDK 36 class that android-all 15
 * lacks. Robolectric 4.18.1's wallpaper shadow names it, so without it WallpaperManager fails to
 * load under the tests. It is on the test class path only and does nothing.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
