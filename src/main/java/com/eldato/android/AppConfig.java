/*
 * Fixed per-build defaults that PreferencesStore reads through FlavorProvider.createPreferences()
 * when a matching preference is absent, such as the server URL, the default tenant id and whether
 * passwords may be saved.
 */
package com.eldato.android;

public class AppConfig {

    public boolean isAlwaysShowTabs() {
        return false;
    }

    public String getServerUrl() {
        return "https://www.appserver.example";
    }

    public String getAppId() {
        return  "com.eldato.android.v2";
    }

    public String getDefaultTenantId() {
        return null;
    }

    public boolean isShowTips() {
        return true;
    }

    public boolean isDebugServerAllowed() {
        return true;
    }

    public boolean isDiagnosticsAllowed() {
        return true;
    }

    public Integer getTenantLimit() {
        return null;
    }

    public boolean isSavePasswordAllowed() {
        return true;
    }
}
