package android.app.wallpaper;

/**
 * Stand-in for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * signatures. SDK 35 lacks it, so without this WallpaperManager fails to load in the tests.
 */
public final class WallpaperDescription {
}
