/*
 * Shows the logon preference screen and decides whether the customer category stays. It is kept
 * only when the flavor's app config has isShowTips set and ManagedConfig reports no tenant id.
 * While the screen is visible, the summaries of four tenant preferences follow the
 * PreferencesStore values. They refresh on resume and after every shared-preference change, and
 * the listener is registered in onResume and removed in onPause.
 */
package com.eldato.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppConfig;
import com.eldato.android.ManagedConfig;
import com.eldato.android.FlavorProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.v2.R;
import com.eldato.android.activity.LogonPreferencesActivity;

public class LogonPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns this class for callers that launch the screen by class.
     */
    public static Class<?> getPreferencesActivityClass() {
        return LogonPreferencesActivity.class;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        updateTenantSummaries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferencesStore.getInstance(this);

        // Load preferences for this activity
        addPreferencesFromResource(R.layout.activity_logon_preferences);

        // Get the app config
        AppConfig appConfig = FlavorProvider.getInstance().createPreferences();

        // Get the preference screen
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("logonPreferenceScreen");

        // If the app config restricts to a single customer then don't show the preferences category
        if (appConfig.isShowTips() && ManagedConfig.getTenantId(this) == null) {

            // keep the customer category
        } else {
            // Remove the customer category
            PreferenceCategory customerCategory = (PreferenceCategory) preferenceScreen.findPreference("logonPreferenceCategoryCustomer");
            // Runs whenever show-tips is off or a managed tenant id is present; any non-null
            // managed id hides the category even when show-tips is on.
            preferenceScreen.removePreference(customerCategory);
        }

        // Check if debug server is allowed
        if (appConfig.isDebugServerAllowed() == false) {
        }

        // Check if diagnostics are allowed
        if (appConfig.isDiagnosticsAllowed() == false) {
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are filled before the listener is attached, so the first display already shows
        // stored values.
        updateTenantSummaries();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refreshes profiles 1 through 4, each under its own preference key.
     */
    private void updateTenantSummaries() {
        PreferencesStore preferencesStore = PreferencesStore.getInstance(getBaseContext());
        setTenantSummary(preferencesStore, "tenantId_1Pref", 1);
        setTenantSummary(preferencesStore, "tenantId_2Pref", 2);
        setTenantSummary(preferencesStore, "tenantId_3Pref", 3);
        setTenantSummary(preferencesStore, "tenantId_4Pref", 4);
    }

    /**
     * Keys missing from the screen are skipped. An empty stored id for profile 2 shows "Profile 2:
     * NOT ASSIGNED", and any other id appears after "Profile 2: ". getTenantId must return
     * non-null here because its length is read.
     */
    private void setTenantSummary(PreferencesStore preferencesStore, String prefKey, int profileIndex) {
        EditTextPreference tenantPref = (EditTextPreference) findPreference(prefKey);
        if (tenantPref != null) {
            String tenantId = preferencesStore.getTenantId(profileIndex);
            if (tenantId.length() > 0) {
                tenantPref.setSummary("Profile " + profileIndex + ": " + tenantId);
            } else {
                tenantPref.setSummary("Profile " + profileIndex + ": NOT ASSIGNED");
            }
        }
    }

}
