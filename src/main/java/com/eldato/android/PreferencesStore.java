/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters for tips, branding, image annotation settings, server paths and five numbered login
 * profiles (0 to 4). On first construction it writes the host path, device description and tenant
 * id when they are absent, taking the server and tenant defaults from the flavor's AppConfig.
 * Profile passwords are stored sealed through ObjectCipher behind a tenantId:userId: prefix, so
 * the user id must be stored before the password. getPassword drops a password 30 days after its
 * recorded save time. Every setter writes with apply(), so the next getter sees the new value at
 * once while the disk write happens later.
 */
package com.eldato.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.eldato.android.activity.ImageAnnotaterActivity;
import com.eldato.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import javax.crypto.SealedObject;

public class PreferencesStore {

    /**
     * Character set used to URL-encode and decode the stored branding JSON strings.
     */
    private static String charset = "UTF-8";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PreferencesStore instance;

    private SharedPreferences prefs;

    /**
     * Builds the store on the first call only, so the context passed then decides the preferences
     * file and later contexts are ignored.
     */
    public static PreferencesStore getInstance(Context context) {
        if(instance==null){
            instance = new PreferencesStore(context);
        }
        return instance;
    }

    private PreferencesStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs once per instance, so missing defaults are in place before any getter is used.
        initDefaults(context);
    }

    /**
     * Tips are kept as one space-separated string, and each call appends. Example: starting from
     * "", confirming a then b stores " a b". Confirming the same id twice stores it twice, which
     * hasConfirmedTip tolerates.
     */
    void appendConfirmedTip(String tipId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("confirmedTipsPref", getConfirmedTips() + ' ' + tipId.trim());
        editor.apply();
    }

    public boolean isAlwaysShowTabs() {
        return prefs.getBoolean("alwaysShowTabsPref", FlavorProvider.getInstance().createPreferences().isAlwaysShowTabs());
    }

    boolean hasConfirmedTip(String tipId) {
        // Padding both sides with spaces matches whole ids only. Example: with " tipA tipB"
        // stored, asking for "tip" searches " tipA tipB " for " tip " and finds nothing.
        return (getConfirmedTips() + ' ').contains(' ' + tipId.trim() + ' ');
    }


    public String[] getBrandingActionBarBackgroundColor(String brandingKey) {
        String backgroundValues = prefs.getString("brandingActionBarBackgroundColor-"+brandingKey,null);
        String[] result = null;

        if (backgroundValues != null) {
            // split drops trailing empty strings, so the trailing comma written by the setter adds
            // no element: "#fff,#000," yields two colors. Nothing stored returns null.
            String[] splitValues = backgroundValues.split(",");
            result = new String[splitValues.length ];
            int i = 0;

            for (String color: splitValues) {
                result[i++] = color;
            }
        }
        return result;
    }

    public void setBrandingActionBarBackgroundColor(String brandingKey, String[] color) {
        SharedPreferences.Editor editor = prefs.edit();

        String itemsInColor = null;

        // A null or empty array stores null, which the getter then reports as null.
        if (color != null && color.length >0) {
            itemsInColor = "";
            for (String colorValue: color) {
                // Every value gets a trailing comma, the last one included.
                itemsInColor += colorValue+",";
            }
        }

        editor.putString("brandingActionBarBackgroundColor-"+brandingKey,itemsInColor);
        editor.apply();
    }

    public String  getBrandingActionBarTitleTextColor(String brandingKey) {
        return prefs.getString("brandingActionBarTitleTextColor-"+brandingKey,null);
    }

    public void setBrandingActionBarTitleTextColor(String brandingKey, String color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("brandingActionBarTitleTextColor-"+brandingKey,color);
        editor.apply();
    }


    public int getImageAnnotateLineColor() {
        // Each default applies only while the key has never been written.
        return prefs.getInt("image_annotate_line_color", Color.RED);
    }

    public void setImageAnnotateLineColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_annotate_line_color", color);
        editor.apply();
    }

    public int getImageAnnotateLineThickness() {
        return prefs.getInt("image_annotate_line_thickness", ImageAnnotaterActivity.margin);
    }
    public void setImageAnnotateLineThickness(int thickness) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_annotate_line_thickness", thickness);
        editor.apply();
    }
    public int getImageAnnotateTextBackgroundColor() {
        return prefs.getInt("image_annotate_text_background_color", Color.WHITE);
    }


    public void setImageAnnotateTextBackgroundColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_annotate_text_background_color", color);
        editor.apply();
    }

    public int getImageAnnotateTextForegroundColor() {
        return prefs.getInt("image_annotate_text_foreground_color", Color.BLACK);
    }

    public void setImageAnnotateTextForegroundColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_annotate_text_foreground_color", color);
        editor.apply();
    }

    public int getImageAnnotateTextSize() {
        return prefs.getInt("image_annotate_text_size", 20);
    }

    public void setImageAnnotateTextSize(int size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("image_annotate_text_size", size);
        editor.apply();
    }

    /**
     * A missing key gives the empty string, so the first appended tip begins with a space.
     */
    private String getConfirmedTips() {
        return prefs.getString("confirmedTipsPref", "");
    }

    boolean isDeferAllTips() {
        return prefs.getBoolean("deferAllTipsPref", false);
    }

    void setDeferAllTips(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("deferAllTipsPref", value);
        editor.apply();
    }

    public String getBrandingLauncherJson(String brandingKey) {
        String result = null;

        try {
            // A missing key decodes the empty string, so this returns "" rather than null. Null
            // comes back only when decoding throws.
            result = URLDecoder.decode(prefs.getString("brandingLauncherJSON-" + brandingKey, ""), charset);
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return result;
    }

    public void setBrandingLauncherJson(String brandingKey, String launcherJson) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // URL-encoding stores the JSON as a single escaped string; the getter reverses it with
            // the same charset.
            String launcherJsonEncoded = URLEncoder.encode(launcherJson, charset);
            editor.putString("brandingLauncherJSON-" + brandingKey, launcherJsonEncoded);
            editor.apply();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    public String getBrandingLoginJson(String brandingKey) {
        String result = null;

        try {
            // As with the launcher JSON, nothing stored gives "".
            result = URLDecoder.decode(prefs.getString("brandingLoginJSON-" + brandingKey, ""), charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setBrandingLoginJson(String brandingKey, String loginJson) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            String loginJsonEncoded = URLEncoder.encode(loginJson, charset);
            editor.putString("brandingLoginJSON-" + brandingKey, loginJsonEncoded);
            editor.apply();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    public boolean isCacheNativeForms() {
        return prefs.getBoolean("cacheNativeFormsPref", true);
    }

    String getCrittercismIdAndroid() {
        return prefs.getString("crittercismIdAndroid", null);
    }

    public void setCrittercismIdAndroid(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("crittercismIdAndroid", value);
        editor.apply();
    }

    String getDeviceDesc() {
        return prefs.getString("deviceDescPref", "???");
    }

    public Boolean getDiagnostics() {
        return prefs.getBoolean("diagnosticsPref", false);
    }

    String getFormFactor() {
        // "-1" marks an unset form factor and is turned into null, which is what lets initDefaults
        // derive one.
        String result = prefs.getString("formFactor", "-1");
        if (result.equals("-1")) {
             result = null;
        }
        return result;
    }

    public String getHostPath() {
        // Trimmed on read, so surrounding whitespace stored with the value is not returned.
        return prefs.getString("hostPathPref", "").trim();
    }

    public String getHostPathDebug() {
        return prefs.getString("hostPathDebugPref", "").trim();
    }

    public int getImageQuality() {
        // -1 when no quality has been chosen.
        return prefs.getInt("imageQualityPref", -1);
    }

    public void setImageQuality(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("imageQualityPref", value);
        editor.apply();
    }

    public String getImageServiceUrl() {
        return prefs.getString("imageServiceURLPref", "");
    }

    String getLastDeviceId() {
        return prefs.getString("lastDeviceIdPref", null);
    }

    void setLastDeviceId(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastDeviceIdPref", value);
        editor.apply();
    }

    public Boolean isSavePasswordAllowed() {
        // Falls back to the flavor's AppConfig until a value has been stored.
        return prefs.getBoolean("savePasswordAllowedPref", FlavorProvider.getInstance().createPreferences().isSavePasswordAllowed());
    }

    public void setSavePasswordAllowed(Boolean savePasswordAllowed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("savePasswordAllowedPref", savePasswordAllowed);
        editor.apply();

        // Turning the option off overwrites only profile 0's password with a sealed empty
        // password. Profiles 1 to 4 keep theirs.
        if (!savePasswordAllowed) {
            storePassword(0, "");
        }
    }

    public boolean isDebugServer() {
        return prefs.getBoolean("debugServerPref", false);
    }


    private void initDefaults(Context thiz) {
        boolean changed = false;

        // Null here means the unset marker. The value derived below is used only for the device
        // description and is never saved.
        String formFactor = getFormFactor();
        if(formFactor == null) {
            // no stored form factor: derive it from the screen size
            if ((thiz.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bits.
                // Extra-large screens pick entry 3 of the form factor value array, large screens
                // entry 2 and all others entry 1.
                formFactor = thiz.getResources().getStringArray(R.array.logon_preference_form_factor_value)[3];
            } else if ((thiz.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                formFactor = thiz.getResources().getStringArray(R.array.logon_preference_form_factor_value)[2];
            } else {
                formFactor = thiz.getResources().getStringArray(R.array.logon_preference_form_factor_value)[1];
            }
        }

        // Maps the chosen entry back to a word: entry 3 gives "large", entry 2 "medium" and
        // anything else "small". Example: a large-class screen picks entry 2, giving "Android
        // device (medium)".
        String ff = formFactor.equals(thiz.getResources().getStringArray(R.array.logon_preference_form_factor_value)[3]) ?
                    "large" : (formFactor.equals(thiz.getResources().getStringArray(R.array.logon_preference_form_factor_value)[2])) ? "medium" : "small";

        SharedPreferences.Editor editor = prefs.edit();
        AppConfig cfg = FlavorProvider.getInstance().createPreferences();
        // Each default is written only when its key is absent, so values set later survive the
        // next launch.
        if (prefs.getString("hostPathPref", null) == null) {
            editor.putString("hostPathPref", cfg.getServerUrl());
            changed = true;
        }
        if (prefs.getString("deviceDescPref", null) == null) {
            editor.putString("deviceDescPref", "Android device (" + ff + ")");
            changed = true;
        }
        if (prefs.getString("tenantIdPref", null) == null) {
            editor.putString("tenantIdPref", cfg.getDefaultTenantId());
            changed = true;
        }
        // apply() runs only when something was queued, so an unchanged store is not rewritten.
        if (changed) {
            editor.apply();
        }
    }

    public Boolean isMultiTenant() {
        return prefs.getBoolean("multiTenantPref", false);
    }

    public void setMultiTenant(boolean multiTenant) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("multiTenantPref", multiTenant);
        editor.apply();
    }

    int getNotificationCount() {
        return prefs.getInt("notificationCountPref", 0);
    }

    void setNotificationCount(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notificationCountPref", value);
        editor.apply();
    }

    /**
     * With nothing stored, profile 0 returns FlavorProvider's user agent and the other profiles
     * return "".
     */
    public String getPassword(int profile) {
        String result = prefs.getString(getPasswordPrefKey(profile), null);
        if (result == null) {
            if (profile == 0) {
                result = FlavorProvider.getInstance().getUserAgent();
            } else {
                result = "";
            }
        } else if (result.length() > 0) {
            // decryptPassword gives "" unless the decrypted text starts with the profile's current
            // tenant:user: prefix.
            result = decryptPassword(profile, result.trim());
            // a saved password expires 30 days after it was saved
            long lastSaveDate = getPasswordSaveDate(profile);
            // A save date of 0 means none was recorded, and the password then never expires.
            if (lastSaveDate > 0) {
                Date currDate = new Date();
                // The L suffixes keep the product in long arithmetic: 30 × 86,400,000 is
                // 2,592,000,000, above the int maximum of 2,147,483,647. Example: a password saved
                // at T and read at T + 31 days gives a difference of 2,678,400,000 ms, so it is
                // cleared.
                if ((currDate.getTime()-lastSaveDate) > (30L * 86400000L)) {
                    result = "";
                    // Overwrites the password with a sealed empty one and zeroes the save date, so
                    // later reads return "" and skip this check.
                    storePassword(profile, result);
                    setPasswordSaveDate(profile, 0);
                }
            }
        }
        return result;
    }

    public void savePassword(int profile, String userId, String password) {
        // Record the save time whenever the credentials change.
        String oldUserId = getUserId(profile);
        // getPassword may itself clear an expired password and return "", which makes any
        // non-empty new password count as changed. Saving an unchanged user id and password keeps
        // the old date, so the 30-day window is not restarted.
        if (!this.getPassword(profile).equals(password) || !oldUserId.equals(userId)) {
            Date currTime = new Date();
            setPasswordSaveDate(profile, currTime.getTime());
        }
        // The user id must be stored first. encryptPassword reads getUserId(profile) for its
        // prefix, and apply() updates the in-memory value at once. In the reverse order the old
        // user id would be sealed in, and decryptPassword would then return "".
        this.storeUserId(profile, userId);
        this.storePassword(profile, password);
    }

    private void storePassword(int profile, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Trims the value and seals tenantId:userId:value, so even an empty password is stored as
        // non-empty sealed text.
        editor.putString(getPasswordPrefKey(profile), encryptPassword(profile, value.trim()));
        editor.apply();
    }

    private Long getPasswordSaveDate(int profile) {
        // 0 when no save time has been recorded.
        return prefs.getLong(getPasswordSaveDateKey(profile), 0);
    }

    private void setPasswordSaveDate(int profile, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getPasswordSaveDateKey(profile), value);
        editor.apply();
    }

    public String getTenantId(int profile) {
        return prefs.getString(getTenantIdKey(profile), "").trim();
    }

    public void setTenantId(int profile, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getTenantIdKey(profile), value);
        editor.apply();
    }

    public int getTenantProfileSelection() {
        // -1 means no profile was chosen. In that case the first of profiles 1 to 4 with a
        // non-empty tenant id is returned, or 1 if none has one. Example: only profile 3 has a
        // tenant id, so 3 is returned. This derived choice is not stored.
        int selection = prefs.getInt("tenantProfileSelectionPref", -1);
        if (selection == -1) {
            // Our default profile is the first one...
            selection = 1;
            if (getTenantId(1).length() > 0) selection = 1;
            else if (getTenantId(2).length() > 0) selection = 2;
            else if (getTenantId(3).length() > 0) selection = 3;
            else if (getTenantId(4).length() > 0) selection = 4;
        }
        return selection;
    }

    public void setTenantProfileSelection(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tenantProfileSelectionPref", value);
        editor.apply();
    }

    public String getUserId(int profile) {
        String defaultValue = "";
        // Profile 0 defaults to FlavorProvider's platform name; the other profiles default to "".
        if (profile == 0) {
            defaultValue = FlavorProvider.getInstance().getPlatformName();
        }

        return prefs.getString(getUserIdKey(profile), defaultValue).trim();
    }

    private void storeUserId(int profile, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getUserIdKey(profile), value);
        editor.apply();
    }

    public Integer getTenantLimit() {
        // Never stored in preferences; always read from the flavor's AppConfig.
        return FlavorProvider.getInstance().createPreferences().getTenantLimit();

    }

    void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener) {
        // SharedPreferences holds registered listeners through weak references, so the caller must
        // keep its own reference for callbacks to keep arriving.
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    private String decryptPassword(int profile, String result) {
        String decrypted = decryptSealed(result);
        if (decrypted == null) {
            decrypted = "";
        }
        String prefix = getTenantId(profile) + ":" + getUserId(profile) + ":";
        // Binding the plaintext to the tenant and user makes an old password read as "" once
        // either changes. Example: sealed "t1:bob:pw" returns "pw" only while the profile's tenant
        // id is t1 and its user id is bob.
        return decrypted.startsWith(prefix) ? decrypted.substring(prefix.length()) : "";
    }

    private String decryptSealed(String s) {
        // Blank input returns "" without calling ObjectCipher.
        if (s == null || s.trim().length() <= 0) {
            return "";
        }
        SealedObject sealed = (SealedObject) ObjectCipher.deserialize(s);
        return (String) ObjectCipher.decrypt(sealed);
    }

    private String encryptPassword(int profile, String password) {
        // The prefix uses the tenant and user stored at call time, so both must be updated before
        // the password is stored.
        return encryptSealed(getTenantId(profile) + ":" + getUserId(profile) + ':' + password);
    }

    private String encryptSealed(String s) {
        SealedObject sealed = ObjectCipher.encrypt(s);
        return ObjectCipher.serialize(sealed);
    }

    /**
     * Profiles 0 to 4 each map to a fixed key, and any other number yields "".
     * getPasswordSaveDateKey, getTenantIdKey and getUserIdKey below follow the same numbering.
     */
    private String getPasswordPrefKey(int profile) {
        String result = "";

        if (profile == 0) {
            result = "passwordPref";
        } else if (profile == 1) {
            result = "password_1Pref";
        } else if (profile == 2) {
            result = "password_21Pref";
        } else if (profile == 3) {
            result = "password_3Pref";
        } else if (profile == 4) {
            result = "password_4Pref";
        }

        return result;
    }

    private String getPasswordSaveDateKey(int profile) {
        String result = "";

        if (profile == 0) {
            result = "passwordSaveDatePref";
        } else if (profile == 1) {
            result = "passwordSaveDate_1Pref";
        } else if (profile == 2) {
            result = "passwordSaveDate_2Pref";
        } else if (profile == 3) {
            result = "passwordSaveDate_3Pref";
        } else if (profile == 4) {
            result = "passwordSaveDate_4Pref";
        }

        return result;
    }

    private String getTenantIdKey(int profile) {
        String result = "";

        if (profile == 0) {
            result = "tenantIdPref";
        } else if (profile == 1) {
            result = "tenantId_1Pref";
        } else if (profile == 2) {
            result = "tenantId_2Pref";
        } else if (profile == 3) {
            result = "tenantId_3Pref";
        } else if (profile == 4) {
            result = "tenantId_4Pref";
        }

        return result;
    }

    private String getUserIdKey(int profile) {
        String result = "";

        if (profile == 0) {
            result = "userIdPref";
        } else if (profile == 1) {
            result = "userId_1Pref";
        } else if (profile == 2) {
            result = "userId_2Pref";
        } else if (profile == 3) {
            result = "userId_3Pref";
        } else if (profile == 4) {
            result = "userId_4Pref";
        }

        return result;
    }


}
