/*
 * Checks under Robolectric how the app is packaged. The manifest must list exactly one live
 * wallpaper service, guarded by the wallpaper permission, whose metadata names BurningSunWP, the
 * settings activity, the description and a thumbnail. Every id in the committed R must match the
 * packaged resources. The settings screen must offer five checkboxes and a reset interval list
 * with their defaults, and must write changes to the pref_name file.
 */
package net.jalrilia.wallpaper.burningsun;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BurningSunSettingsTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listedAsLiveWallpaper() throws Exception {
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Only one service may answer the wallpaper interface.
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// WallpaperInfo parses the service's wallpaper metadata and throws if it is missing or
		// malformed, so building it is itself a check.
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(BurningSunWP.class.getName(), info.getServiceName());
		assertEquals(BurningSunSettings.class.getName(), info.getSettingsActivity());
		assertEquals(context.getString(R.string.description), info.loadDescription(context.getPackageManager()));
		// The icon is the only 72 pixel placeholder.
		assertEquals(72, info.loadThumbnail(context.getPackageManager()).getIntrinsicWidth());
	}

	/** The committed R stays the compiled one: each of its ids must name the packaged resource. */
	@Test
	public void committedIdsAreThePackagedOnes() throws Exception {
		Resources res = context.getResources();
		// Each nested class of R is one resource type, such as string or xml, and its simple name
		// must equal the type name the resources report.
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				if (field.getType() != int.class)
					continue; // Robolectric's instrumentation adds a field of its own
				int id = field.getInt(null);
				// For example, R.string.pref_name must resolve to "string/pref_name"; a stale id
				// would name another entry or throw NotFoundException.
				assertEquals(type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
	}

	@Test
	public void settingsOfferTheSixOptionsAndKeepThemInThePreferencesFile() {
		// setup() runs onCreate, so the preferences are inflated and bound to their file before
		// they are read.
		PreferenceActivity settings = Robolectric.buildActivity(BurningSunSettings.class).setup().get();
		String[] keys = {"resetOnDoubleTap", "drawOnSingleTap", "drawSmallPlanet", "drawStars", "drawColorStars"};
		// In the same order as keys: only resetOnDoubleTap, drawStars and drawColorStars start
		// checked.
		boolean[] defaults = {true, false, false, true, true};
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], defaults[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
		ListPreference resetEvery = (ListPreference) settings.findPreference("resetEvery");
		// The list starts at "3600", and its choices must be exactly the resetEveryValues array.
		assertEquals("3600", resetEvery.getValue());
		assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.resetEveryValues)),
				Arrays.asList(resetEvery.getEntryValues()));
		// setValue persists the choice, so reading the pref_name file directly shows the screen
		// writes to that file.
		resetEvery.setValue("600");
		assertEquals("600", context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE)
				.getString("resetEvery", null));
	}
}
