// Stand-in, test class path only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36
// class, which android-all 15 lacks, so WallpaperManager fails to load without it. Nothing calls it.
package android.app.wallpaper;

/**
 * Empty, whereas Android's WallpaperDescription has members describing a wallpaper.
 */
public final class WallpaperDescription {
}
