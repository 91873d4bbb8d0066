/*
 * Builds the settings screen from preferences_pro, stored in the Constants.PREFS_NAME
 * shared-preferences file. The font size, dark mode and alerts button each have a change listener
 * that pushes the new value into static state (MyRoutesExpandableAdapter or CTATrackerApplication)
 * and returns true so the value is also persisted. Save and load entries back up the routes to
 * myroutes.xml in the app's external files directory. When the needed storage permission is
 * missing, a click only requests it.
 */
package com.ralmetec.ctatrackerpro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

public class PreferencesProFragment extends PreferenceFragmentCompat {

    /**
     * Each key must exist in preferences_pro; findPreference would return null otherwise, and the
     * casts and listener calls below use the result unchecked.
     */
    public static final String PREFERENCE_FONT_SIZE = "pref_key_fontsize";
    public static final String PREFERENCE_VERSION = "pref_key_version";
    public static final String PREFERENCE_DARKMODE = "pref_key_darkmode";
    public static final String PREFERENCE_DISPLAYALERTSBUTTON = "pref_key_displayalertsbutton";
    public static final String PREFERENCE_SAVE_MYROUTES = "pref_key_savemyroutes";
    public static final String PREFERENCE_LOAD_MYROUTES = "pref_key_loadmyroutes";

    /**
     * Default values for font size, dark mode and the alerts button; none of them is read in this
     * class.
     */
    public static final String PREFERENCE_DEFAULT_FONT_SIZE = "Medium";
    public static final boolean PREFERENCE_DEFAULT_DARKMODE = true;
    public static final boolean PREFERENCE_DEFAULT_DISPLAYALERTSBUTTON = true;

    private String mPrependFontSize = "";
    private ListPreference mFontSize;
    /**
     * Request codes for the activity's requestPermissions: 3 for write and 4 for read, as returned
     * to its permission-result callback.
     */
    private final int REQUEST_WRITE_STORAGE = 3;
    private final int REQUEST_READ_STORAGE = 4;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before addPreferencesFromResource so the inflated preferences bind to this
        // file.
        getPreferenceManager().setSharedPreferencesName(Constants.PREFS_NAME);

        addPreferencesFromResource(R.xml.preferences_pro);

        // The resource label plus a space, prefixed to the chosen size in the summary.
        mPrependFontSize = getResources().getString(R.string.pref_summary_fontsize) + " ";
        mFontSize = (ListPreference) findPreference(PREFERENCE_FONT_SIZE);
        // getEntry gives the display label for the stored value at startup; after a change, the
        // summary shows the new value string instead.
        mFontSize.setSummary(mPrependFontSize + mFontSize.getEntry());
        mFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newFontSize = newValue.toString();
                String toSet = mPrependFontSize + newFontSize;
                mFontSize.setSummary(toSet);
                // The new size reaches the adapter through its static setter, as a string.
                MyRoutesExpandableAdapter.setFontSizeModifier(newFontSize);

                return true;
            }
        });

        // The build's version name, fixed when the app is built; it is not read from the package.
        findPreference(PREFERENCE_VERSION).setSummary(BuildConfig.VERSION_NAME);

        CheckBoxPreference darkMode =
                (CheckBoxPreference) findPreference(PREFERENCE_DARKMODE);
        darkMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox delivers a Boolean, so the cast holds. Activities that read this
                // flag in onCreate apply it only when next created.
                CTATrackerApplication.shouldUseDarkMode =
                        (Boolean) newValue;

                return true;
            }
        });

        CheckBoxPreference displayAlertsButton =
                (CheckBoxPreference) findPreference(PREFERENCE_DISPLAYALERTSBUTTON);
        displayAlertsButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Static flag flipped immediately; returning true also writes the new value to the
                // preferences file.
                CTATrackerApplication.shouldDisplayAlertsButton =
                        (Boolean) newValue;

                return true;
            }
        });

        Preference savePreferences =
                findPreference(PREFERENCE_SAVE_MYROUTES);
        savePreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When write permission is not granted, only the request is made on this tap; no
                // backup is written.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    getActivity().requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                } else {
                    // getExternalFilesDir(null) is the app's own external directory. The load
                    // entry uses the same name, so it reads back this save.
                    File file = new File(getContext().getExternalFilesDir(null), "myroutes.xml");
                    CTATrackerApplication.saveRoutesToBackup(getContext(), file);
                }
                return true;
            }
        });

        Preference loadPreferences =
                findPreference(PREFERENCE_LOAD_MYROUTES);
        loadPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same pattern as save, with the read permission and request code 4.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    getActivity().requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
                } else {
                    File file = new File(getContext().getExternalFilesDir(null), "myroutes.xml");
                    CTATrackerApplication.loadUserRoutesFromBackup(getActivity(), file);
                }
                return true;
            }
        });
    }
}
