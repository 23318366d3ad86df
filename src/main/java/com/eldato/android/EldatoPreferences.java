package com.eldato.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.eldato.android.activity.ImageAnnotaterActivity;
import com.selnero.java.client.Application;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import javax.crypto.SealedObject;

/**
 Abstraction class for all operations dealing with persistent preferences
 */
public class EldatoPreferences {

	private String fThemeDefault = "-1";		// Set by initDefaults()
	
	private static EldatoPreferences fInstance;

	private SharedPreferences fSharedPreferences;
	
	// Keys
	public static final String BRANDING_ACTION_BAR_BACKGROUND_COLOR = "brandingActionBarBackgroundColor-";  // Suffixed with tenantId
	public static final String BRANDING_ACTION_BAR_TITLE_TEXT_COLOR = "brandingActionBarTitleTextColor-"; // Suffixed with tenantId
	public static final String BRANDING_LAUNCHER_JSON_PREF = "brandingLauncherJSON-";  // Suffixed with tenantId
	public static final String BRANDING_LOGIN_JSON_PREF = "brandingLoginJSON-";  // Suffixed with tenantId
	public static final String CACHE_NATIVE_FORMS_PREF = "cacheNativeFormsPref";				
	public static final String CONFIRMED_TIPS = "confirmedTipsPref";
	public static final String CRITTERCISM_ID = "crittercismIdAndroid";
	public static final String DEFER_ALL_TIPS = "deferAllTipsPref";
	public static final String DIAGNOSTICS_PREF = "diagnosticsPref";
	public static final String IMAGE_SERVICE_URL = "imageServiceURLPref";
	public static final String MULTI_TENANT_PREF = "multiTenantPref";
	public static final String PASSWORD_0_PREF = "passwordPref";
	public static final String PASSWORD_SAVE_DATE_0_PREF = "passwordSaveDatePref";
	public static final String SAVE_PASSWORD_ALLOWED_PREF = "savePasswordAllowedPref";
    public static final String THEME_PREF = "themePref";
	public static final String TENANT_ID_0_PREF = "tenantIdPref";
	public static final String TENANT_PROFILE_SELECTION_PREF = "tenantProfileSelectionPref";     // Last used profile selection
	public static final String USER_ID_0_PREF = "userIdPref";
	public static final String LP_PORTRAIT_COLUMNS_TO_SHOW = "list_preference_portrait_columns_to_show";
	public static final String LP_PORTRAIT_COLUMNS_ALWAYS_SHOW = "list_preference_portrait_rows_always_show";		
	public static final String LP_PORTRAIT_REGIONS_PER_ROW = "list_preference_portrait_regions_per_row";		
	public static final String LP_PORTRAIT_ONE_COLUMN_PER_ROW = "list_preference_portrait_one_column_per_row";		
	public static final String LP_PORTRAIT_INCLUDE_LABEL = "list_preference_portrait_include_label";		
	public static final String LP_LANDSCAPE_COLUMNS_TO_SHOW = "list_preference_landscape_columns_to_show";		
	public static final String LP_LANDSCAPE_COLUMNS_ALWAYS_SHOW = "list_preference_landscape_rows_always_show";		
	public static final String LP_LANDSCAPE_REGIONS_PER_ROW = "list_preference_landscape_regions_per_row";
	public static final String LP_LANDSCAPE_ONE_COLUMN_PER_ROW = "list_preference_landscape_one_column_per_row";		
	public static final String LP_LANDSCAPE_INCLUDE_LABEL = "list_preference_landscape_include_label";
	public static final String FORM_FACTOR = "formFactor";
	public static final String BARCODE_PREF = "barcodePref";
	public static final String ALWAYS_SHOW_TABS_PREF = "alwaysShowTabsPref";		// Determines if tabs are only shown when needed or always shown
	public static final String COLUMNS_STYLE_PREF = "columnsPref";		// Determines what kind of column layout is used
	public static final String HOST_PATH_PREF = "hostPathPref";
	public static final String HOST_PATH_2_PREF = "hostPath2Pref";
	public static final String HOST_PATH_DEBUG_PREF = "hostPathDebugPref"; // Used when {@link #USE_DEBUG_SERVER_PREF} is true
	public static final String PASSWORD_1_PREF = "password_1Pref";
	public static final String PASSWORD_SAVE_DATE_1_PREF = "passwordSaveDate_1Pref";
	public static final String PASSWORD_2_PREF = "password_21Pref";
	public static final String PASSWORD_SAVE_DATE_2_PREF = "passwordSaveDate_2Pref";
	public static final String PASSWORD_3_PREF = "password_3Pref";
	public static final String PASSWORD_SAVE_DATE_3_PREF = "passwordSaveDate_3Pref";
	public static final String PASSWORD_4_PREF = "password_4Pref";
	public static final String PASSWORD_SAVE_DATE_4_PREF = "passwordSaveDate_4Pref";
	public static final String TENANT_ID_1_PREF = "tenantId_1Pref";
	public static final String TENANT_ID_2_PREF = "tenantId_2Pref";
	public static final String TENANT_ID_3_PREF = "tenantId_3Pref";
	public static final String TENANT_ID_4_PREF = "tenantId_4Pref";
	public static final String TCP_PREF = "tcpPref";
	public static final String IMAGE_ANNOTATE_LINE_COLOR = "image_annotate_line_color";
	public static final String IMAGE_ANNOTATE_LINE_THICKNESS = "image_annotate_line_thickness";
	public static final String IMAGE_ANNOTATE_TEXT_BACKGROUND_COLOR = "image_annotate_text_background_color";
	public static final String IMAGE_ANNOTATE_TEXT_FOREGROUND_COLOR = "image_annotate_text_foreground_color";
	public static final String IMAGE_ANNOTATE_TEXT_SIZE = "image_annotate_text_size";
	public static final String USE_DEBUG_SERVER_PREF = "debugServerPref";
	public static final String USER_ID_1_PREF = "userId_1Pref";
	public static final String USER_ID_2_PREF = "userId_2Pref";
	public static final String USER_ID_3_PREF = "userId_3Pref";
	public static final String USER_ID_4_PREF = "userId_4Pref";
	
	/**
	 Constructor
	 @param pBaseContext 	Context of the given page
	 */
	private EldatoPreferences(Context pBaseContext) {
		// fSharedPreferences must be assigned before initDefaults runs, because initDefaults reads
		// and writes through it.
		fSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pBaseContext);
		// Until initDefaults runs, fThemeDefault holds "-1"; it is replaced with the configured
		// default here.
		initDefaults();
	}

	/** 
	 Public method to get the singleton instance
	 @param pBaseContext 	Context of the given page
	 @return	the class-level singleton instance of EldatoPreferences 
	 */
	public static EldatoPreferences getInstance(Context pBaseContext) {
		// The first caller's Context decides which preferences file is used; later Contexts are
		// ignored.
		if (fInstance == null) {
			fInstance = new EldatoPreferences(pBaseContext);
		}
		return fInstance;
	}
	
	/**
	 Add	tip
	 @param pTipID
	 */
	public void addConfirmedTip(String pTipID) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();

		// Tips are kept as one space-separated String. The first add produces a leading space, and
		// the id is trimmed before appending.
		String wValue = getConfirmedTips() + " " + pTipID.trim();
 		wEditor.putString(CONFIRMED_TIPS, wValue);
 		// commit writes synchronously, so the value is persisted before this method returns.
 		wEditor.commit();
	}
	
	/**
	 Are tabs to be shown all the time?  Default comes from {@link EldatoPreferencesDefaults#alwaysShowTabs()}
	 @return - True/False
	 */
	public boolean alwaysShowTabs() {
		// The fallback comes from a fresh preference-defaults object on every call and is used
		// only while the key is unset.
		return fSharedPreferences.getBoolean(ALWAYS_SHOW_TABS_PREF, CvFactory.getInstance().newPreferenceDefaults().alwaysShowTabs());
	}


	/**
	 Has the given tip been confirmed
	 @param pTipID
	 @return	true, if it has been confirmed
	 */
	public boolean isTipConfirmed(String pTipID) {
		// The check searches the space-delimited confirmed-tips String for the whole, space-bounded pTipID.
		return (" " + getConfirmedTips() + " ").indexOf(" " + pTipID.trim() + " ") > -1;
	}
	
	/**
	 Get background(s) for action bar of given tenantId.  Normally, only 1 is returned (1 String in the returned array), but 2+ can be returned if 
	 several colors were persisted.  Returns null if nothing previously persisted.
	 @param pTenantId - Tenant to get color(s) for
	 @return - One or more String color code(s); null if nothing found 
	 */
	public String[] getActionBarBackgroundColor(String pTenantId) {
		String[] wAnswer = null;
		String wSerialized = fSharedPreferences.getString(BRANDING_ACTION_BAR_BACKGROUND_COLOR + pTenantId, null);
		if (wSerialized != null) {
			// One stored color without a comma yields a one-element array.
			String[] wRawValues = wSerialized.split(",");
			wAnswer = new String[wRawValues.length];
			int wI = 0;
			for (String wValue : wRawValues) {
				wAnswer[wI++] = wValue;
			}
		}
		return wAnswer;
	}
	
	/**
	 Get color code for title text in the action bar of given tenantId. null if nothing is found.
	 @param pTenantId - Tenant to get color for
	 @return - String color code
	 */
	public String getActionBarTitleTextColor(String pTenantId) {
		return fSharedPreferences.getString(BRANDING_ACTION_BAR_TITLE_TEXT_COLOR + pTenantId, null);
	}
	
	/**
	 Set color for display on the action bar for given tenantId
	 @param pTenantId - Tenant to set color for
	 @param pColor - One or more String color code(s); null or empty array OK to clear previous value
	 */
	public void setActionBarBackgroundColor(String pTenantId, String[] pColor) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		String wSerialized = null;
		if (pColor != null) {
			if (pColor.length > 0) {
				wSerialized = "";
				for (String wColor : pColor) {
					// Every color gets a trailing comma, so {"a","b"} is stored as "a,b,". The
					// getter's split drops the trailing empty entry and reads back {"a","b"}.
					wSerialized += wColor + ",";
				}
			}
		}
 		// A null or empty array leaves wSerialized null, and putString with null removes the key,
 		// so the getter then returns null.
 		wEditor.putString(BRANDING_ACTION_BAR_BACKGROUND_COLOR + pTenantId, wSerialized);
 		wEditor.commit();
	}
	
	/**
	 Set color for title text to display on the action bar for given tenantId
	 @param pTenantId - Tenant to set color for
	 @param pColor - A String color code
	 */
	public void setActionBarTitleTextColor(String pTenantId, String pColor) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
 		wEditor.putString(BRANDING_ACTION_BAR_TITLE_TEXT_COLOR + pTenantId, pColor);
 		wEditor.commit();
	}
	
	/**
	 Get persisted line color from preferences
	 @return	color from preferences cache 
	 */
	public int getImageAnnotateLineColor() {
		// Red is the line color used until one has been stored.
		return fSharedPreferences.getInt(IMAGE_ANNOTATE_LINE_COLOR, Color.RED);		// Bright Red seems like a good default
	}
	
	/**
	 Persist line color in preferences
	 @param pColor
	 */
	public void setImageAnnotateLineColor(int pColor) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		wEditor.putInt(IMAGE_ANNOTATE_LINE_COLOR, pColor);
		wEditor.commit();
	}
	
	/**
	 Get persisted line thickness from preferences
	 @return	line thickness from preferences cache 
	 */
	public int getImageAnnotateLineThickness() {
		// The default thickness comes from ImageAnnotaterActivity, so changing it there changes
		// the value used here whenever nothing is stored.
		return fSharedPreferences.getInt(IMAGE_ANNOTATE_LINE_THICKNESS, ImageAnnotaterActivity.DEFAULT_LINE_THICKNESS);	
	}
	
	/**
	 Persist line thickness in preferences
	 @param pSize
	 */
	public void setImageAnnotateLineThickness(int pSize) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		wEditor.putInt(IMAGE_ANNOTATE_LINE_THICKNESS, pSize);
		wEditor.commit();
	}
	
	/**
	 Get persisted text background color from preferences
	 @return	color from preferences cache 
	 */
	public int getImageAnnotateTextBackgroundColor() {
		return fSharedPreferences.getInt(IMAGE_ANNOTATE_TEXT_BACKGROUND_COLOR, Color.WHITE);
	}
	
	/**
	 Persist text background color in preferences
	 @param pColor
	 */
	public void setImageAnnotateTextBackgroundColor(int pColor) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		wEditor.putInt(IMAGE_ANNOTATE_TEXT_BACKGROUND_COLOR, pColor);
		wEditor.commit();
	}
	
	/**
	 Get persisted text foreground color from preferences
	 @return	color from preferences cache 
	 */
	public int getImageAnnotateTextForegroundColor() {
		return fSharedPreferences.getInt(IMAGE_ANNOTATE_TEXT_FOREGROUND_COLOR, Color.BLACK);
	}
	
	/**
	 Persist text foreground color in preferences
	 @param pColor
	 */
	public void setImageAnnotateTextForegroundColor(int pColor) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		wEditor.putInt(IMAGE_ANNOTATE_TEXT_FOREGROUND_COLOR, pColor);
		wEditor.commit();
	}
	
	/**
	 Get persisted text size from preferences
	 @return	text size from preferences cache 
	 */
	public int getImageAnnotateTextSize() {
		// 20 is the text size used until one has been stored.
		return fSharedPreferences.getInt(IMAGE_ANNOTATE_TEXT_SIZE, 20);
	}
	
	/**
	 Persist text size in preferences
	 @param pSize
	 */
	public void setImageAnnotateTextSize(int pSize) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		wEditor.putInt(IMAGE_ANNOTATE_TEXT_SIZE, pSize);
		wEditor.commit();
	}
	
	/**
	 Get the list of tips that have been confirmed, separated by white space.
	 @return	space-delimited list of confirmed tips
	 */
	private String getConfirmedTips() {
 		return fSharedPreferences.getString(CONFIRMED_TIPS, "");
	}

	/**
	 Get the state whether to defer ALL tips
	 @return	true/false for deferral of all tips
	 */
	public boolean getDeferAllTips() {
 		return fSharedPreferences.getBoolean(DEFER_ALL_TIPS, false);
	}
	
	/**
	 Get barcode preference
	 @return 	barcode method, or "-1" if none persisted
	 	 */
	public String getBarcodeMethod() {
 		return fSharedPreferences.getString(BARCODE_PREF, "-1");
	}

	/**
	 Get JSON representing branding info for launcher frame.  Will be empty String if none available.  JSON is originally stored URL encoded.
	 @param pTenantId - Tenant id to get JSON for
	 @return - JSON String representing branding details, or empty String ""
	 */
	public String getBrandingLauncherJSONString(String pTenantId) {
		// Decode string before returning
		String wEncoded = fSharedPreferences.getString(BRANDING_LAUNCHER_JSON_PREF + pTenantId, "");
		// Values are URL-encoded on write. Decoding here reverses that, and a missing key decodes
		// to "".
		String wAnswer = URLDecoder.decode(wEncoded);
		return wAnswer;
	}
	
	/**
	 Persist the JSON String of branding details to preferences.  
	 Encodes URL.
	 @param pTenantId - Tenant id to set JSON for
	 @param pJSON - JSON String of branding details to store in preference
	 */
	public void setBrandingLauncherJSONString(String pTenantId, String pJSON) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		// The JSON is URL-encoded before storing and decoded again by the matching getter.
		String wEncoded = URLEncoder.encode(pJSON);
 		wEditor.putString(BRANDING_LAUNCHER_JSON_PREF + pTenantId, wEncoded);
 		wEditor.commit();
	}

	/**
	 Get JSON representing branding info for login frame.  Will be empty String if none available.  JSON is originally stored URL encoded.
	 @param pTenantId - Tenant id to get JSON for
	 @return - JSON String representing branding details, or empty String ""
	 */
	public String getBrandingLoginJSONString(String pTenantId) {
		// Decode string before returning
		String wEncoded = fSharedPreferences.getString(BRANDING_LOGIN_JSON_PREF + pTenantId, "");
		String wAnswer = URLDecoder.decode(wEncoded);
		return wAnswer;
	}
	
	/**
	 Persist the JSON String of branding details to preferences.  
	 Encodes URL.
	 @param pTenantId - Tenant id to set JSON for
	 @param pJSON - JSON String of branding details to store in preference
	 */
	public void setBrandingLoginJSONString(String pTenantId, String pJSON) {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		String wEncoded = URLEncoder.encode(pJSON);
 		wEditor.putString(BRANDING_LOGIN_JSON_PREF + pTenantId, wEncoded);
 		wEditor.commit();
	}

	
	/**
	 Get whether native forms are to be cached
	 @return
	 */
	public boolean getCacheNativeForms() {
		return fSharedPreferences.getBoolean(CACHE_NATIVE_FORMS_PREF,true);
	}

	/**
	 * Style 2 is the only value treated as compact.
	 */
	public boolean isColumnStyleCompact() { return getColumnsStylePreference() == 2; };

	/**
	 Get ID representing type of column layout to use
	 @return	int value of the column style, -1 if none persisted
	 */
	public int getColumnsStylePreference() {
		// Stored as a String and parsed, so a non-numeric value throws NumberFormatException; -1
		// means nothing was persisted.
		String wAnswerString = fSharedPreferences.getString(COLUMNS_STYLE_PREF, "-1");
		int wAnswer = Integer.parseInt(wAnswerString);
		return wAnswer;
	}

	/**
	 Get the CrittercismId (if any) for the Android app
	 @return	String CrittercismId
	 */
	public String getCrittercismId() {
		return fSharedPreferences.getString(CRITTERCISM_ID, null);
	}

	
	/**
	 * Set the CrittercismId Android for the CA app. The existing one is replaced if it already exists.
	 * @param pCrittercismId Unique Id of the application from the Crittercism dashboard
	 */
	public void setCrittercismId(String pCrittercismId) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
		wEditor.putString(CRITTERCISM_ID, pCrittercismId);
		wEditor.commit();
		return;
	}

	
	/**
	 Get persistent flag whether to send diagnostic messages. Default is false.
	 @return	Persisted value of diagnostics (true/false)
	 */
	public Boolean getDiagnostics() {
		Boolean wAnswer;
		wAnswer = fSharedPreferences.getBoolean(DIAGNOSTICS_PREF, false);
		return wAnswer;
	}
	

	/**
	 Get form factor for Android device
	 @return	persisted form factor; null if no value was previously persisted
	 */
	public String getFormFactor() {
		// "-1" is the not-persisted sentinel and is turned into null for callers.
		String wResult = fSharedPreferences.getString(FORM_FACTOR, "-1");
		if (wResult.equals("-1")) {
			wResult = null;
		}
 		return wResult;
	}

	
	/**
	 Get path to the CA server.  Will always return empty string "", not null.
	 @return
	 */
	public String getHostPath() {
		// Never null, because the default is "" and the result is trimmed. initDefaults normally
		// seeds this from the preference defaults.
		return fSharedPreferences.getString(HOST_PATH_PREF, "").trim();
	}

	/**
	 Get path to the CA server.  Will always return empty string "", not null.
	 @return
	 */
	public String getHostPath2() {
		return fSharedPreferences.getString(HOST_PATH_2_PREF, "").trim();
	}

	/**
	 Get path to the CA server when {@link #USE_DEBUG_SERVER_PREF} is true.  Will always return empty string "", not null.
	 @return	path or empty string ""
	 */
	public String getHostPathDebug() {
		return fSharedPreferences.getString(HOST_PATH_DEBUG_PREF, "").trim();
	}

	/**
	 Get theme base, which would be LIGHT_THEME or DARK_THEME
	 @return	true, if light theme should be used
	 */
	public boolean isLightTheme() {
		boolean wAnswer = false;
		int wThemeId = getThemePreference();
		// -1 means no theme was chosen. In that case the light theme applies only with the modern
		// launcher, and otherwise only theme 2 is light.
		if ((wThemeId == -1) && Application.getInstance().useModernLauncher()) {
    		wAnswer = true;
    	}
		else if (wThemeId == 2) {
			wAnswer = true;
		}
		return wAnswer;
	}
		
	/**
	 Get the base path for accessing images on the CA(S) server
	 @return	base URL, or empty string if none persisted
	 */
	public String getImageServiceURL() {
		return fSharedPreferences.getString(IMAGE_SERVICE_URL, "");
	}

	/**
	 Is password allowed to be saved?  Default comes from {@link EldatoPreferencesDefaults#savePasswordAllowed()}.
	 @return - True/False
	 */
	public Boolean getSavePasswordAllowed() {
		// The fallback comes from the preference defaults only while the key is unset; once
		// stored, the stored value wins.
		return fSharedPreferences.getBoolean(SAVE_PASSWORD_ALLOWED_PREF, CvFactory.getInstance().newPreferenceDefaults().savePasswordAllowed());
	}

	/**
	 Save persistent flag whether to store password
	 @param pAllowed - True/false
	 */
	public void setSavePasswordAllowed(Boolean pAllowed) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();	
		wEditor.putBoolean(SAVE_PASSWORD_ALLOWED_PREF, pAllowed);
		wEditor.commit();
		// Only slot 0 is cleared. It stores an encrypted "tenantId:userId:" with an empty password
		// rather than removing the key, so getPassword(0) then returns "" instead of the seed
		// password.
		if (!pAllowed) {
			setPassword(0,"");
		}
	}

	/**
	 Get preference for theme
	 @return	Integer
	 */
	public int getThemePreference() {
		// On Honeycomb or later the stored theme is ignored and 2 is always returned, which
		// isLightTheme treats as light.
		int wAnswer = 2;	// If honeycomb, always use 2
		if (!AndroidApplicationProvider.getInstance().isOsHoneycombOrGreater()) {		// we can still get a theme, just not for any Holo themes
			// Themes are stored as strings and parsed, so a non-numeric stored value throws
			// NumberFormatException.
			String wAnswerString = fSharedPreferences.getString(THEME_PREF, fThemeDefault);
			wAnswer = Integer.parseInt(wAnswerString);
		}
		return wAnswer;
	}

	/**
	 Should the debug profile be used for Android
	 @return true/false
	 */
	public boolean getUseDebugServer() {
		return fSharedPreferences.getBoolean(USE_DEBUG_SERVER_PREF, false);
	}
	
	
	/**
	 Initialize any preferences that are found to be null, using the preference defaults.
	 */
	public void initDefaults() {
		SharedPreferences.Editor wEditor = fSharedPreferences.edit();
		boolean wMustCommit = false;

		EldatoPreferencesDefaults wDfts = CvFactory.getInstance().newPreferenceDefaults(); 
 		fThemeDefault = wDfts.getThemeDefault();
		
		// Each key is written only when missing, so values the user already chose are never
		// overwritten. A single commit happens only if at least one default was added.
		if (fSharedPreferences.getString(HOST_PATH_PREF, null) == null) {
			wEditor.putString(HOST_PATH_PREF, wDfts.getServerPath1());
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(HOST_PATH_2_PREF, null) == null) {
			wEditor.putString(HOST_PATH_2_PREF, wDfts.getServerPath2());
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(TENANT_ID_0_PREF, null) == null) {
			wEditor.putString(TENANT_ID_0_PREF, wDfts.getTenantId());
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(TCP_PREF, null) == null) {
			String wDft = "2";
	 		// This is a lexicographic String comparison of the release name: "2.2.1" gives "1" and
	 		// "2.3.4" gives "2".
	 		if (Build.VERSION.RELEASE.compareTo("2.3") < 0) {
	 			wDft = "1";
	 		}
			wEditor.putString(TCP_PREF, wDft);
			wMustCommit = true;
		}
		// These list-preference defaults are what let getListPrefNoToShow and
		// getListPrefNoToAlwaysShow parse without a fallback. Their own default of "" would not
		// parse as an Integer.
		if (fSharedPreferences.getString(LP_PORTRAIT_COLUMNS_TO_SHOW, null) == null) {
			wEditor.putString(LP_PORTRAIT_COLUMNS_TO_SHOW, "-1");
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(LP_PORTRAIT_COLUMNS_ALWAYS_SHOW, null) == null) {
			wEditor.putString(LP_PORTRAIT_COLUMNS_ALWAYS_SHOW, "1");
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(LP_PORTRAIT_REGIONS_PER_ROW, null) == null) {
			wEditor.putString(LP_PORTRAIT_REGIONS_PER_ROW, "1");
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(LP_LANDSCAPE_COLUMNS_TO_SHOW, null) == null) {
			wEditor.putString(LP_LANDSCAPE_COLUMNS_TO_SHOW, "-1");
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(LP_LANDSCAPE_COLUMNS_ALWAYS_SHOW, null) == null) {
			wEditor.putString(LP_LANDSCAPE_COLUMNS_ALWAYS_SHOW, "1");
			wMustCommit = true;
		}
		if (fSharedPreferences.getString(LP_LANDSCAPE_REGIONS_PER_ROW, null) == null) {
			wEditor.putString(LP_LANDSCAPE_REGIONS_PER_ROW, "1");
			wMustCommit = true;
		}
		if (wMustCommit) {
	 		wEditor.commit();
		}
	}

	/**
	 Is multi-tenancy enabled?
	 @return true/false
	 */
	public Boolean getMultiTenant() {
		return fSharedPreferences.getBoolean(MULTI_TENANT_PREF, false);
	}
	
	/**
	 Set a boolean value for multi-tenancy
	 @param	pEnabled - True if enabled; false if disabled
	 */
	public void setMultiTenant(boolean pEnabled) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();	
		wEditor.putBoolean(MULTI_TENANT_PREF, pEnabled);
		wEditor.commit();
	}
	
	
	/**
	 Get persisted password for given profile selection.  Password is returned decoded (cleartext).  If profile is 0, and no entry was 
	 previously set, return the seed password as the default; else, empty string.
	 @param pProfileSelection
	 @return password (decoded) String
	 */
	public String getPassword(int pProfileSelection) {
		String wAnswer = fSharedPreferences.getString(getPasswordKey(pProfileSelection), null);
		if ((wAnswer == null) && (pProfileSelection == 0)) {
			wAnswer = CvFactory.getInstance().getSeedPassword();
		}
		else if (wAnswer == null) {
			wAnswer = "";
		}
		else if (wAnswer.length() > 0) {
			// A stored empty string skips this branch and comes back as "", so the seed password
			// is used only when slot 0 has no entry at all.
			wAnswer = decodePassword(pProfileSelection, wAnswer.trim());
			
			// Clear out password if it was saved too many days ago
			long wSavedDate = getPasswordSaveDate(pProfileSelection);
			// A save date of 0 means no date was recorded, and such a password never expires here.
			if (wSavedDate > 0) {
				long wDays = 30;
				// 1000 * 60 * 60 * 24 = 86,400,000 fits in an int. Multiplying by the long 30
				// gives 2,592,000,000 ms without int overflow.
				long wMillisInMonth = (1000 * 60 * 60 * 24) * wDays ;
				long wNow = new Date().getTime();
				if (wNow - wSavedDate > wMillisInMonth) {
					wAnswer = "";
					// Expiry clears the password and the date together, so the next read takes the
					// empty-password path.
					setPassword(pProfileSelection, wAnswer);	// Clear out the password
					setPasswordSaveDate(pProfileSelection, 0);	// Clear out the date the password was saved
				}
			}
		}
		return wAnswer;
	}

	/**
	 * Set the credentials for a given password save slot.
	 * @param pProfileSelection - Slot to set for
	 * @param pUserId - user id to set for the slot
	 * @param pPassword - Password to set for the slot
	 */
	public void setCredentials(int pProfileSelection, String pUserId, String pPassword) {
		// The previous user id and password are read before anything is written, so the save date
		// is refreshed only when either one really changes. Re-saving the same credentials keeps
		// the old date and the 30-day expiry is not restarted. This read can itself expire and
		// clear the slot first.
		String wPreviousUserId = getUserId(pProfileSelection);
		String wPreviousPassword = getPassword(pProfileSelection);
		if ((wPreviousPassword.equals(pPassword) != true) ||
			(wPreviousUserId.equals(pUserId) != true)) {
	 		setPasswordSaveDate(pProfileSelection, new Date().getTime());	
		}
		// The user id must be stored before the password, because encodePassword reads the slot's
		// tenant id and user id to build the "tenantId:userId:" prefix. If the order were
		// reversed, the password would carry the old user id and decodePassword would return "" on
		// the next read. The tenant id is set separately through setTenantId and must already hold
		// its final value.
		setUserId(pProfileSelection, pUserId);
		setPassword(pProfileSelection, pPassword);
	}
	
	/**
	 Persist password for given profile selection.  Password must currently be cleartext.
	 @param pProfileSelection
	 @param pPassword - Will be persisted encrypted
	 */
	private void setPassword(int pProfileSelection, String pPassword) {
 		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
 		// The password is trimmed before encryption, and getPassword trims the stored value before
 		// decoding.
 		wEditor.putString(getPasswordKey(pProfileSelection), encodePassword(pProfileSelection, pPassword.trim()));
 		wEditor.commit();
	}

	/**
	 Get date when password was saved.  If no date yet saved (old format) or not saved at all, returns 0.  Default is always 0.
	 @param pProfileSelection
	 @return
	 */
	public Long getPasswordSaveDate(int pProfileSelection) {
		// Returns 0 when no date was stored; getPassword treats 0 as never expiring.
		return fSharedPreferences.getLong(getPasswordSaveDateKey(pProfileSelection), 0);
	}

	/**
	 Persist date when password was saved.
	 @param pProfileSelection
	 @param pPasswordSaveDate
	 */
	private void setPasswordSaveDate(int pProfileSelection, long pPasswordSaveDate) {
 		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
 		wEditor.putLong(getPasswordSaveDateKey(pProfileSelection), pPasswordSaveDate);
 		wEditor.commit();
	}

	/** Get persisted tenant id for given profile selection.  Will always return non-null.
	 * @param pProfileSelection
	 * @return tenantId for the slot, or empty String if none found
	 */
	public String getTenantId(int pProfileSelection) {
		// The result is trimmed and defaults to "", so it is never null.
		return fSharedPreferences.getString(getTenantIdKey(pProfileSelection), "").trim();
	}

	/**
	 * Set the tenant id for the slot
	 * @param pProfileSelection - Slot to set tenant id for
	 * @param pTenantId - Tenant id to set
	 */
	public void setTenantId(int pProfileSelection, String pTenantId) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
 		wEditor.putString(getTenantIdKey(pProfileSelection), pTenantId);
 		wEditor.commit();
	}
	
	/**
	 Get last profile selection used to login.  If nothing was persisted, the first slot with a tenant id, or 1 if none has one.
	 @return profile selection
	 */
	public int getTenantProfileSelection() {
		// -1 means nothing was persisted. The fallback picks the first of slots 1 to 4 with a
		// non-empty tenant id and never chooses slot 0.
		int wAnswer = fSharedPreferences.getInt(TENANT_PROFILE_SELECTION_PREF, -1);
		if (wAnswer == -1) {
			if (getTenantId(1).length() > 0) {
				wAnswer = 1;
			}
			else if (getTenantId(2).length() > 0) {
				wAnswer = 2;
			}
			else if (getTenantId(3).length() > 0) {
				wAnswer = 3;
			}
			else if (getTenantId(4).length() > 0) {
				wAnswer = 4;
			}
			else {
				// With no tenant id in any slot, slot 1 is the answer.
				wAnswer = 1;
			}
		}
		return wAnswer;
	}
	
	/**
	 Set last profile selection used to login.
	 @param pProfileSelection
	 */
	public void setTenantProfileSelection(int pProfileSelection) {
		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
 		wEditor.putInt(TENANT_PROFILE_SELECTION_PREF, pProfileSelection);
 		wEditor.commit();
	}

	/**
	 Get persisted CA user id for given profile selection.  Will return empty string if none persisted.
	 @param pProfileSelection - Slot to retrieve User Id for. If profile is 0, and no entry was found, return the seed user id as the default; else, empty string. 
	 @return - User id saved (or non-null, empty string)
	 */
	public String getUserId(int pProfileSelection) {
		String wDefault = "";
		// Only slot 0 falls back to the seed user id; other slots default to "".
		if (pProfileSelection == 0) {
			wDefault = CvFactory.getInstance().getSeedUserID();
		}
		// The result is trimmed, so stored leading or trailing spaces never reach the
		// "tenantId:userId:" prefix.
		return fSharedPreferences.getString(getUserIdKey(pProfileSelection), wDefault).trim();
	}

	/**
	 * Set the user id for a given slot
	 * @param pProfileSelection - Slot to save user id for
	 * @param pUserId - Value to save as user id
	 */
	private void setUserId(int pProfileSelection, String pUserId) {
 		SharedPreferences.Editor	wEditor = fSharedPreferences.edit();
 		wEditor.putString(getUserIdKey(pProfileSelection), pUserId);
 		wEditor.commit();
	}

	/**
	 Link-all-fields setting, taken from the preference defaults
	 @return link-all-fields value
	 */
	public Integer linkAllFields() {
		// This value is not stored in preferences; it always comes from the preference defaults.
		return CvFactory.getInstance().newPreferenceDefaults().linkAllFields();
	}


	/**
	 Get the number of rows that should be shown always, from the last setting in preferences.
	 @param pOrientation - Configuration.ORIENTATION_* constant
	 @return number to always show
	 */
	public int getListPrefNoToAlwaysShow(int pOrientation) {
		int wAnswer;
		if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Relies on initDefaults having stored a numeric string; a missing or non-numeric
			// value throws NumberFormatException.
			wAnswer = new Integer(fSharedPreferences.getString(LP_LANDSCAPE_COLUMNS_ALWAYS_SHOW,""));
		}
		else {
			wAnswer = new Integer(fSharedPreferences.getString(LP_PORTRAIT_COLUMNS_ALWAYS_SHOW, ""));
		}
		return wAnswer;
	}

	/**
	 Get the number of columns (NOT TABLE ROWS) to show, from the last setting in preferences.
	 @param pOrientation - Configuration.ORIENTATION_* constant
	 @return max number to show, -1 all
	 */
	public int getListPrefNoToShow(int pOrientation) {
		int wAnswer;
		if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Relies on initDefaults having stored a numeric string; "-1", the initial default,
			// means show all.
			wAnswer = new Integer(fSharedPreferences.getString(LP_LANDSCAPE_COLUMNS_TO_SHOW, ""));
		}
		else {
			wAnswer = new Integer(fSharedPreferences.getString(LP_PORTRAIT_COLUMNS_TO_SHOW, ""));
		}
		return wAnswer;
	}


	/**
	 Show controls stacked vertically, one control per row?
	 @param pOrientation - Configuration.ORIENTATION_* constant
	 @return true, one column per row
	 */
	public boolean getListPrefOnePerRow(int pOrientation) {
		boolean wAnswer;
		// Any regions-per-row value other than 1 forces false, whatever the stored
		// one-column-per-row flag says.
		if (getListPrefRegionsPerRow(pOrientation) != 1) {
			wAnswer = false;	// If more than 1 control per row, then will never have just 1 per row
		}
		else if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAnswer = fSharedPreferences.getBoolean(LP_LANDSCAPE_ONE_COLUMN_PER_ROW, true);
		}
		else {
			wAnswer = fSharedPreferences.getBoolean(LP_PORTRAIT_ONE_COLUMN_PER_ROW, true);
		}
		return wAnswer;
	}


	/**
	 Get the number of columns per table row, from the last setting in preferences, or 1 if nothing previously saved.
	 @param pOrientation - Configuration.ORIENTATION_* constant
	 @return max number of controls per row
	 */
	public int getListPrefRegionsPerRow(int pOrientation) {
		int wAnswer;
		if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// "1" is used when nothing was persisted, and parsing throws NumberFormatException on
			// non-numeric stored text.
			wAnswer = new Integer(fSharedPreferences.getString(LP_LANDSCAPE_REGIONS_PER_ROW, "1"));
		}
		else {
			wAnswer = new Integer(fSharedPreferences.getString(LP_PORTRAIT_REGIONS_PER_ROW, "1"));
		}
		return wAnswer;
	}

	/**
	 Show labels for controls next to them?
	 @param pOrientation - Configuration.ORIENTATION_* constant
	 @return true, if labels are to be shown
	 */
	public boolean getListPrefShowLabels(int pOrientation) {
		boolean wAnswer;
		if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAnswer = fSharedPreferences.getBoolean(LP_LANDSCAPE_INCLUDE_LABEL, true);		
		}
		else {
			wAnswer = fSharedPreferences.getBoolean(LP_PORTRAIT_INCLUDE_LABEL,true);
		}
		return wAnswer;
	}


	/**
	 Register a listener for any changes to preferences
	 @param pListener - OnSharedPreferenceChangeListener to be called
	 */
	public void registerOnSharedPreferenceChangeListener (SharedPreferences.OnSharedPreferenceChangeListener pListener) {
		fSharedPreferences.registerOnSharedPreferenceChangeListener(pListener);
	}
	
	
	/**
	 Unregister a listener for any changes to preferences
	 @param pListener - OnSharedPreferenceChangeListener that was previously registered
	 */
	public void unregisterOnSharedPreferenceChangeListener (SharedPreferences.OnSharedPreferenceChangeListener pListener) {
		fSharedPreferences.unregisterOnSharedPreferenceChangeListener(pListener);
	}

	/**
	 Decode password read from preferences.  Returns "" when the decrypted value does not start with the current tenantId / userId
	 @param pProfileSelection - Container number used to get tenantId and userId
	 @param pPassword - String to be decoded from preferences
	 @return decoded password (clear text)
	 */
	private String decodePassword(int pProfileSelection, String pPassword) {
		String wAnswer = "";
		String wWork = decryptString(pPassword);

		// A null decrypt result is treated like an empty one, so the prefix check below fails and
		// "" is returned.
		if (wWork == null) {
			wWork = "";
		}
		
		// Stored plaintext has the form "tenantId:userId:password". For tenant "t1", user "u1" and
		// password "pw" the value is "t1:u1:pw", and stripping "t1:u1:" leaves "pw". If the slot's
		// tenant id or user id changed after saving, the prefix no longer matches and "" is
		// returned instead of the password.
		String wTestNew = getTenantId(pProfileSelection) + ":" + getUserId(pProfileSelection) + ":";

		if (wWork.startsWith(wTestNew)) {
			wAnswer = wWork.substring(wTestNew.length());
		}
		
		return wAnswer;
 	}

	/**
	 Decode and decrypt encoded String.
	 @param pBase64String
	 @return decoded String, or empty string if input is null or blank
	 */
	private String decryptString(String pBase64String) {
		String wAnswer = "";
		if ((pBase64String != null) && (pBase64String.trim().length() > 0)) {
			// The stored value is a Base64 string of a SealedObject holding a String; any other
			// stored form will fail this cast.
			SealedObject wSO = (SealedObject) CvBase64Helper.fromBase64String(pBase64String);
			wAnswer = (String) CvBase64Helper.fromSealedObject(wSO);
		}
		return wAnswer;
	}

	/**
	 Encode given password in the following format:  'tenantId:userId:password'.
	 @param pProfileSelection - determines which tenantId and userId to access for encoding
	 @param pPassword - parameter to be encoded
	 @return encoded password
	 */
	private String encodePassword(int pProfileSelection, String pPassword) {
		// Reads the slot's current tenant id and user id, so both must be stored before this call
		// for decodePassword to match later.
		return encryptString(getTenantId(pProfileSelection) + ":" + getUserId(pProfileSelection) + ":" + pPassword);	
	}

	/**
	 Encrypt any String, then encode.
	 @param pString - value to be encoded
	 @return Base 64 String encrypted form of pString
	 */
	private String encryptString(String pString) {
		SealedObject wSO = CvBase64Helper.toSealedObject(pString);
		return CvBase64Helper.toBase64String(wSO);
	}
	
	
	/**
	 Get key for reading password for the given slot # (profile selection)
	 @param pSlotNo - Slot to get key for
	 @return key for reading password for the given slot #
	 */
	private String getPasswordKey(int pSlotNo) {
		// Slots 0 to 4 are mapped; the four key helpers must be kept in step so every slot has its
		// password, date, tenant and user keys.
		String wKey = "";
		if (pSlotNo == 0) {
			wKey = PASSWORD_0_PREF;
		}
		else if (pSlotNo == 1) {
			wKey = PASSWORD_1_PREF;
		}
		else if (pSlotNo == 2) {
			wKey = PASSWORD_2_PREF;
		}
		else if (pSlotNo == 3) {
			wKey = PASSWORD_3_PREF;
		}
		else if (pSlotNo == 4) {
			wKey = PASSWORD_4_PREF;
		}
		return wKey;
	}
	
	/**
	 Get key for reading password save date for the given slot #
 	 @param pSlotNo - Slot to get key for
	 @return key for reading password save date for the given slot #
	 */
	private String getPasswordSaveDateKey(int pSlotNo) {
		String wKey = "";
		if (pSlotNo == 0) {
			wKey = PASSWORD_SAVE_DATE_0_PREF;
		}
		else if (pSlotNo == 1) {
			wKey = PASSWORD_SAVE_DATE_1_PREF;
		}
		else if (pSlotNo == 2) {
			wKey = PASSWORD_SAVE_DATE_2_PREF;
		}
		else if (pSlotNo == 3) {
			wKey = PASSWORD_SAVE_DATE_3_PREF;
		}
		else if (pSlotNo == 4) {
			wKey = PASSWORD_SAVE_DATE_4_PREF;
		}
		return wKey;
	}

	/**
	 Get key for reading persisted tenant id for a given slot #
 	 @param pSlotNo - Slot to get key for
	 @return name of key for tenant id for a given slot #
	 */
	private String getTenantIdKey(int pSlotNo) {
		String wKey = "";
		if (pSlotNo == 0) {
			wKey = TENANT_ID_0_PREF;
		}
		else if (pSlotNo == 1) {
			wKey = TENANT_ID_1_PREF;
		}
		else if (pSlotNo == 2) {
			wKey = TENANT_ID_2_PREF;
		}
		else if (pSlotNo == 3) {
			wKey = TENANT_ID_3_PREF;
		}
		else if (pSlotNo == 4) {
			wKey = TENANT_ID_4_PREF;
		}
		return wKey;
	}

	/**
	 Get key for reading persisted CA user id for a given slot #
 	 @param pSlotNo - Slot to get key for
	 @return name of key for reading CA user id for a given slot #
	 */
	private String getUserIdKey(int pSlotNo) {
		String wKey = "";
		if (pSlotNo == 0) {
			wKey = USER_ID_0_PREF;
		}
		else if (pSlotNo == 1) {
			wKey = USER_ID_1_PREF;
		}
		else if (pSlotNo == 2) {
			wKey = USER_ID_2_PREF;
		}
		else if (pSlotNo == 3) {
			wKey = USER_ID_3_PREF;
		}
		else if (pSlotNo == 4) {
			wKey = USER_ID_4_PREF;
		}
		return wKey;
	}

}
