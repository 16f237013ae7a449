// Stand-in, empty: a class of Android SDK 36 that Robolectric's WallpaperManager names, so that
// WallpaperManager loads at sdk 35.
package android.app.wallpaper;

/**
 * Unlike the SDK 36 class, it is not Parcelable and has no Builder.
 */
public class WallpaperDescription {
}
