package android.app.wallpaper;

/**
 * Stand-in for the API 36 class that Robolectric's wallpaper shadow names and the SDK 35 jar
 * lacks. It is empty: nothing here uses it.
 */
public final class WallpaperDescription {
}
