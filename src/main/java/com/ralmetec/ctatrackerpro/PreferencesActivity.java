package com.ralmetec.ctatrackerpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Hosts the settings screen. When it closes after a change, it tells the main screen's pages.
 */
public class PreferencesActivity extends FragmentActivity {
	private boolean mChanged = false;

	// Kept in a field: the preferences hold their listeners weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener mListener =
			(preferences, key) -> mChanged = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (CTATrackerApplication.shouldUseDarkMode)
			setTheme(R.style.BlackTheme);
		else
			setTheme(R.style.LightTheme);
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_settings);

		getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mListener);
		if (savedInstanceState == null) {
			Fragment fragment = Constants.isPro ? new PreferencesProFragment() : new PreferencesLiteFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing() && mChanged) {
			sendBroadcast(new Intent(CTATracker.BROADCAST_PREFERENCES_CHANGED).setPackage(getPackageName()));
		}
	}

	@Override
	protected void onDestroy() {
		getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mListener);
		super.onDestroy();
	}
}
