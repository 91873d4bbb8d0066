/*
 * Builds a settings screen from preferences_lite, backed by the Constants.PREFS_NAME
 * shared-preferences file. The font-size, dark-mode and alerts-button listeners copy each new
 * value into static state on MyRoutesExpandableAdapter or CTATrackerApplication. They return true
 * so the preference also stores the value. The two backup entries write or read myroutes.xml in
 * the app's external files directory when the matching storage permission is held, and otherwise
 * only request that permission.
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

public class PreferencesLiteFragment extends PreferenceFragmentCompat {

    /**
     * Keys must match preferences_lite. findPreference returns null for an absent key, and the
     * setup below dereferences each result without checking.
     */
    public static final String PREFERENCE_FONT_SIZE = "pref_key_fontsize";
    public static final String PREFERENCE_VERSION = "pref_key_version";
    public static final String PREFERENCE_DARKMODE = "pref_key_darkmode";
    public static final String PREFERENCE_DISPLAYALERTSBUTTON = "pref_key_displayalertsbutton";
    public static final String PREFERENCE_GOPRO = "pref_key_go_pro";
    public static final String PREFERENCE_SAVE_MYROUTES = "pref_key_savemyroutes";
    public static final String PREFERENCE_LOAD_MYROUTES = "pref_key_loadmyroutes";

    private String mPrependFontSize = "";
    private ListPreference mFontSize;
    /**
     * Request codes passed to the activity's requestPermissions; its permission-result callback
     * receives 3 for write and 4 for read.
     */
    private final int REQUEST_WRITE_STORAGE = 3;
    private final int REQUEST_READ_STORAGE = 4;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before inflating, so the preferences load from and save to this named file instead
        // of the default one.
        getPreferenceManager().setSharedPreferencesName(Constants.PREFS_NAME);

        addPreferencesFromResource(R.xml.preferences_lite);

        // The trailing space separates the label from the size in the summary.
        mPrependFontSize = getResources().getString(R.string.pref_summary_fontsize) + " ";
        mFontSize = (ListPreference) findPreference(PREFERENCE_FONT_SIZE);
        // The first summary uses the entry's display label, while the change listener below uses
        // the new stored value as given.
        mFontSize.setSummary(mPrependFontSize + mFontSize.getEntry());
        mFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newFontSize = newValue.toString();
                String toSet = mPrependFontSize + newFontSize;
                mFontSize.setSummary(toSet);
                // Passes the new value to the adapter's static setter as a string.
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
                // A CheckBoxPreference reports its new state as a Boolean, so this cast holds.
                // Activities that read the flag in onCreate, as ReorderActivity does, pick it up
                // when next created.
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
                // Updates the static flag as soon as the box changes; the stored value is written
                // because the listener returns true.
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
                // Without the write permission, this click only requests it and saves nothing.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    getActivity().requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                } else {
                    // Uses the same file name as the load entry, so a load reads what the last
                    // save wrote.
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
                // Follows the save entry, using the read permission and request code 4; without it
                // nothing is loaded.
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
