/*
 * Shows the layout preference panel and enables each orientation's "one column per row" checkbox
 * only while that orientation's regions-per-row list is set to 1. The check runs on resume and
 * after every shared-preference change while the activity is in the foreground. The listener that
 * triggers it is registered in onResume and removed in onPause.
 */
package com.eldato.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.eldato.android.PreferencesStore;
import com.eldato.android.v2.R;

public class LayoutPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Re-evaluates both checkboxes on any key change, not just the two list keys.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        updatePreferenceStates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityDialogController.applySecureFlag(this);
        super.onCreate(savedInstanceState);

        PreferencesStore.getInstance(this);

        // Load preferences for this activity
        addPreferencesFromResource(R.layout.panel_list_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePreferenceStates();
        // Registered after the first refresh, so the screen is already correct before change
        // events arrive.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume so no callbacks reach a paused activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each list value is parsed with Integer.valueOf, so a stored value that is not a decimal
     * integer throws NumberFormatException. For example, a portrait value of "1" enables the
     * portrait checkbox, while "2" or "3" disables it.
     */
    private void updatePreferenceStates() {
        ListPreference listPreferencePortrait =
                (ListPreference) findPreference("list_preference_portrait_regions_per_row");
        int nbrRegions = Integer.valueOf(listPreferencePortrait.getValue());
        CheckBoxPreference checkBoxPortraitOneColumnPerRow =
                (CheckBoxPreference) findPreference("list_preference_portrait_one_column_per_row");
        if (nbrRegions == 1) {
            checkBoxPortraitOneColumnPerRow.setEnabled(true);
        } else {
            checkBoxPortraitOneColumnPerRow.setEnabled(false);

        }

        ListPreference listPreferenceLandscape =
                (ListPreference) findPreference("list_preference_landscape_regions_per_row");
        // Landscape is checked separately, so one orientation can be enabled while the other is
        // disabled.
        nbrRegions = Integer.valueOf(listPreferenceLandscape.getValue());
        CheckBoxPreference checkBoxLandscapeOneColumnPerRow =
                (CheckBoxPreference) findPreference("list_preference_landscape_one_column_per_row");
        if (nbrRegions == 1) {
            checkBoxLandscapeOneColumnPerRow.setEnabled(true);
        } else {
            checkBoxLandscapeOneColumnPerRow.setEnabled(false);

        }
    }
}
