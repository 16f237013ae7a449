/*
 * Builds the settings screen from the settings XML, kept in the preferences file named by
 * pref_name instead of the default one.
 */
package net.jalrilia.wallpaper.burningsun;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper's metadata names. It keeps its preferences in the file
 * that BurningSunWP reads, so a change reaches the running wallpaper at once.
 */
public class BurningSunSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, which binds each preference to the
		// manager's file as it inflates.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.pref_name));
		addPreferencesFromResource(R.xml.settings);
	}
}
