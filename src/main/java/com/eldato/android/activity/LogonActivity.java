/*
 * Runs a logon screen. onCreate loads saved tenant profiles, user id and password from
 * PreferencesStore into the form and wires the listeners. It then either asks for a tenant id in a
 * dialog or hands off to a web logon activity for tenant ids found in a static map. Tapping logon
 * pushes the typed credentials into the application settings, asks the LogonController to log on
 * inside a progress runnable, and saves the credentials per profile. onResume clears caches,
 * reapplies tenant branding and attaches a layout listener whose adjustLayout passes size the
 * logos and filler against the display height. A tenant change made in the spinner or in settings
 * restarts the screen as a fresh instance of this same activity.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.LoginSettings;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppConfig;
import com.eldato.android.AppLog;
import com.eldato.android.BrandedLogin;
import com.eldato.android.FlavorProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.StorageDirs;
import com.eldato.android.v2.R;
import com.eldato.android.controller.ActivityController;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.controller.LogonController;
import com.eldato.android.fragment.ImagePickerPanel;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.ViewStyles;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.LogonActivityWeb;
import com.eldato.gml.GlobalGML;
import com.eldato.model.JsonCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* This activity presents a logon screen where the user enters his credentials.
 * 
 * 1. Implements OnCheckedChangeListener to respond to taps on the show password and
 *    save password check boxes.
 * 2. Implements OnClickListener to allow us to take action when the user taps
 *    the "Logon" button on the main screen.
 * 3. Implements OnItemSelectedListener to react to a different tenant being selected.
 * 4. Implements OnMenuItemClickListener to allow us to manage all the menu items
 *    in the menu options.
 */

public class LogonActivity extends CvBaseActivity implements MenuItem.OnMenuItemClickListener,
                                                             View.OnClickListener, AdapterView.OnItemSelectedListener,
                                                             CompoundButton.OnCheckedChangeListener, BrandedMode
{

    /**
     * Returns this very class, so launchV2Logon restarts the logon screen as a new instance rather
     * than opening a different screen.
     */
    public static Class<?> getLogonV2Class() {
        return LogonActivity.class;
    }

    /**
     * Only clears the busy indicator; the form stays as it is so the user can try again.
     */
    @Override
    public void handleSessionNotFound()
    {
        AlertHelper.setBusy(false);
    }

    @Override
    public void onBackPressed()
    {
        // Set before super finishes the activity, because onDestroy reads this flag to decide
        // whether to end the whole process.
        this.backPressed = true;
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked)
    {
        // Only the show-password box acts here; the save-password box is registered too, but its
        // state is read later by saveCredentials and onResume.
        if (buttonView == this.showPasswordCheckbox)
        {
            if (isChecked)
            {
                // show password
                this.passwordField.setTransformationMethod(null);
                // if uninitialized the change filler vs actual
                if (!this.passwordEmpty)
                {
                    // passwordEmpty is still false only while the field has never been blank since
                    // the last reset, meaning it still holds the prefilled value. Clearing it
                    // means revealing never shows that stored password. The clear itself fires
                    // onTextChanged, which sets passwordEmpty to true, so later toggles no longer
                    // wipe what the user types.
                    this.passwordField.setText("");
                }
            }
            else
            {
                // hide password
                this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        // validate button
        if (v == this.logonButton)
        {
            // submitLogon carries its own double-tap guard, so repeated clicks here are harmless.
            submitLogon();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the view heights, so the listener is attached again and the pass
        // counter reset, letting adjustLayout run up to seven more times for the new dimensions.
        this.mainViewColor.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.layoutPasses = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugTagged("LogonActivity.onCreate", "Start");
        // The static tenant map is rebuilt on every onCreate; launchWebLogon and the tenant dialog
        // both look ids up in it.
        LogonActivity.tenantEntries = this.buildTenantMap();
        ActivityDialogController.initialize(this);
        // our global layout listener, used for image scaling etc
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                adjustLayout();
            }
        };

        PreferencesStore prefs = PreferencesStore.getInstance(this
                .getBaseContext());

        // super.onCreate and setContentView must come before the findViewById calls below, or they
        // would all return null.
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_logon);

        this.logonBox = (ScrollView) this.findViewById(R.id.cLogonBox);
        this.poweredBy = this.findViewById(R.id.cPoweredBy);
        this.tenantSpinner = (Spinner) this
                .findViewById(R.id.cTenantSpinner);
        this.userIdField = (EditText) this.findViewById(R.id.cUserId);
        this.passwordField = (EditText) this
                .findViewById(R.id.cPassword);
        this.showPasswordCheckbox = (CheckBox) this
                .findViewById(R.id.cShowPasswordCheckbox);
        this.savePasswordCheckbox = (CheckBox) this
                .findViewById(R.id.cSavePasswordCheckbox);
        this.logonButton = (Button) this.findViewById(R.id.cLogonButton);
        this.forgotPasswordLink = (TextView) this
                .findViewById(R.id.cForgotPassword);
        this.topLogo = (ImageView) this
                .findViewById(R.id.cTopLogoImage);
        this.bottomLogo = (ImageView) this
                .findViewById(R.id.cBottomLogoImage);
        this.mainViewColor = (FrameLayout) this.findViewById(R.id.cMainViewColor);
        this.mainViewImage = (LinearLayout) this.findViewById(R.id.cMainViewImage);
        this.backgroundImage = (ImageView) this.findViewById(R.id.cBackgroundImage);
        this.credentialsStartFiller = this.findViewById(R.id.cCredentialsVStartFiller);
        this.topLogoHolder = this.findViewById(R.id.cTopLogoImageHolder);
        // The three probe views are looked up only when their container exists in the inflated
        // layout; adjustLayout passes their measured heights to ViewStyles.
        View v = this.findViewById(R.id.cIntrospectLL);
        if (v != null)
        {
            this.introspectSmall = v.findViewById(R.id.cIntrospectSmall);
            this.introspectMedium = v.findViewById(R.id.cIntrospectMedium);
            this.introspectLarge = v.findViewById(R.id.cIntrospectLarge);
        }

        // Keeps the keyboard hidden when the screen first appears, so branding and logos are
        // visible.
        this.getWindow().setSoftInputMode(
                                          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Profile 0 is used when no multi-tenant options exist; otherwise the saved profile
        // selection is used. The spinner is then set to that entry and its user id and password
        // are loaded, in that order, so both reflect the same profile.
        int indexVal = getDefaultTenantIndex(prefs);
        populateTenantSpinner(prefs, indexVal);
        fillCredentials(prefs, indexVal);

        // Listener
        this.tenantSpinner.setOnItemSelectedListener(this);
        // Masking is applied after fillCredentials, so the prefilled password never shows in clear
        // text.
        this.passwordField
                .setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.passwordField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // NA

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
                // NA
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Trimming means a field holding only spaces also counts as empty.
                boolean v = LogonActivity.this.passwordField.getText()
                        .toString().trim().length() == 0 ? true : false;
                // The OR makes the flag sticky: once true, it stays true until onCreate or
                // onResume recompute it. Example: prefilled password gives false; the user deletes
                // every character, giving true; typing a new one keeps it true.
                LogonActivity.this.passwordEmpty = LogonActivity.this.passwordEmpty || v;
            }

        });
        this.userIdField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // NA

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
                // NA
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // While the password is still the prefilled one, any edit to the user id clears
                // it, so a password loaded for one user id is not submitted with another.
                if (!LogonActivity.this.passwordEmpty)
                {
                    LogonActivity.this.passwordField.setText("");
                }
            }

        });
        this.showPasswordCheckbox.setOnCheckedChangeListener(this);
        this.savePasswordCheckbox.setOnCheckedChangeListener(this);
        this.logonButton.setOnClickListener(this);
        this.forgotPasswordLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Copies the current host, tenant id, user id and password into the application
                // settings before the forgot-password controller is built from the typed user id.
                sendCredentials();
                final ActivityController controller = FlavorProvider.getInstance().getForgotPasswordController(userIdField.getText().toString());

                AlertHelper.runWithProgress(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Errors from the dialog run are shown and the runnable returns. The
                            // finally block still starts the main activity on both the success
                            // path and the error path.
                            ClientApplication.getInstance().runDialog(controller);
                        } catch (JSONException | IOException | ClientException e) {
                            AlertHelper.showError(e);
                            return;
                        } finally {
                            AndroidApplicationProvider.startMainActivity();
                        }
                    }
                }, "Forgot password", "Loading...");
            }

            });

        // Initial value after fillCredentials: false when a saved password was loaded, true when
        // the field starts blank.
        this.passwordEmpty = this.passwordField.getText().toString().isEmpty();

        // further bootstrap the application
        String tenantId = prefs.getTenantId(getSelectedTenant()).trim();
        // A blank tenant id for the selected profile opens the tenant entry dialog. Any other id
        // goes to launchWebLogon, which acts only for ids present in the static map; for other ids
        // the user stays on this form.
        if (tenantId.equals(""))
        {
            this.showDialog(LogonActivity.tenantDialogId);
        }
        else
        {
            this.launchWebLogon(tenantId);
        }
        AppLog.logDebugTagged("LogonActivity.onCreate", "End");
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog for the tenant id prompt.
     */
    static private int tenantDialogId = 1;

    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Only the tenant prompt is built here; any other id falls through to the superclass.
        if (id == LogonActivity.tenantDialogId)
        {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(
                                                       R.layout.alert_dialog_text_entry, null);
            final EditText editText1 = (EditText) textEntryView
                    .findViewById(R.id.cEditText1);
            editText1.setSingleLine();
            final LogonActivity logon = this;
            // The shared text-entry layout is reused: its first label is hidden and the second
            // shows a hint about changing the id later in Settings.
            textEntryView.findViewById(R.id.cTextView1)
                    .setVisibility(View.GONE);
            ((TextView) textEntryView.findViewById(R.id.cTextView2))
                    .setVisibility(View.VISIBLE);
            ((TextView) textEntryView.findViewById(R.id.cTextView2))
                    .setText("You can change this later in Settings by pressing the menu button on the logon screen.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter Tenant ID");
            builder.setMessage("You must enter the tenant id assigned to your company by Examplesoft before you may use this application.  This is the same tenant id you use when logging on with a PC.");
            builder.setView(textEntryView);
            builder.setPositiveButton(
                                      "Continue", new DialogInterface.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(DialogInterface dialog, int whichButton)
                                          {

                                              // The entered text is saved as typed under the
                                              // currently selected profile, then handed to
                                              // launchWebLogon. An id not in the map leaves the
                                              // user on this form with the id stored.
                                              String tenantId = editText1.getText().toString();
                                              PreferencesStore.getInstance(logon).setTenantId(getSelectedTenant(), tenantId);
                                              launchWebLogon(tenantId);
                                          }
                                      });
            dialog = builder.create();
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = this.getMenuInflater();
        // The item lookups below depend on the ids defined in this menu resource.
        inflater.inflate(R.menu.logon, menu);

        this.marketMenuItem = menu.findItem(R.id.cMenuMarket);
        this.marketMenuItem.setOnMenuItemClickListener(this);
        this.settingsMenuItem = menu.findItem(R.id.cMenuSettings);
        this.settingsMenuItem.setOnMenuItemClickListener(this);
        this.versionMenuItem = menu.findItem(R.id.cMenuVersion);
        this.versionMenuItem.setOnMenuItemClickListener(this);

        // Market and settings are forced into the action bar; the version item keeps whatever
        // placement the menu resource gives it.
        this.marketMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id)
    {
        // Every selection first records the profile, so preferences follow the spinner even when
        // the restart below is skipped.
        if (parent == this.tenantSpinner)
        {
            // remember the selected tenant profile
            PreferencesStore.getInstance(this).setTenantProfileSelection(getSelectedTenant());
            // ignoreSpinnerSelection is set before each programmatic fill, in the field
            // initializer and in onResume, so the callback that the fill causes is swallowed once.
            // A later real pick calls launchV2Logon, which restarts the screen for that profile.
            if (this.ignoreSpinnerSelection) {
                this.ignoreSpinnerSelection = false;
            } else {
                this.launchV2Logon();
            }
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // determine which menu item was pressed and carry out
        // subsequent action
        boolean result = false;
        // Snapshots the selection as "<profile>-<tenant id>", for example "2-t2", before opening
        // settings. onResume compares against it to detect a tenant change made there.
        if (item == this.settingsMenuItem)
        {
            this.settingsOpened = true;
            PreferencesStore prefs = PreferencesStore.getInstance(this
                    .getBaseContext());
            this.previousTenantKey = getSelectedTenant() + "-" +
                                     prefs.getTenantId(getSelectedTenant());

            Intent settingsIntent = new Intent(this.getBaseContext(),
                    LogonPreferencesActivity.getPreferencesActivityClass());
            this.startActivity(settingsIntent);
            result = true;
        }
        else if (item == this.versionMenuItem)
        {
            // The version dialog shows the app version name and the platform release.
            result = true;
            AlertHelper.showInfo("Software Version", "The current version of your client downloaded from the Android Market is: "
                    + AndroidApplicationProvider.getInstance().getVersionName()
                    + "\nThe version of your Android platform is: "
                    + android.os.Build.VERSION.RELEASE);
        }
        else if (item == this.marketMenuItem)
        {
            // Opens the store listing for this flavor's app id. This branch returns false whether
            // or not the store opened; a missing store app only produces an info dialog.
            AppConfig config = FlavorProvider.getInstance().getAppConfig();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + config.getAppId()));
            try
            {
                this.startActivity(marketIntent);
            }
            catch (ActivityNotFoundException e)
            {
                result = false;
                AlertHelper.showInfo("Android Play Store", "The Android Play Store is not available.");
            }

        }
        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A controller flagged to finish on logon counts as the app exiting through the normal
        // path.
        boolean exitApplication = this.c() != null && this.c().isFinishOnLogon();
        // The process is killed only when this instance was closed with back, did not itself
        // launch another activity, and the controller is not finishing on logon.
        if (!launchingOther && !exitApplication && backPressed) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause()
    {
        // Brand bitmaps are released while the screen is hidden; applyBranding in onResume loads
        // them again.
        super.onPause();
        // clear the image bitmaps
        this.clearBrandImages();
        // Detached so layout passes do not run while paused; onResume re-attaches it.
        this.mainViewColor.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only delegates; the new intent's extras are not applied to the form.
        super.onNewIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // NA
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resets the double-tap guard set by submitLogon and re-enables the button when the screen
        // returns.
        this.logonInProgress = false;
        // The handler created here is the one reenableLogonAfterDelay posts to.
        this.getUtil().createHandler();
        if (this.logonButton != null)
            this.logonButton.setEnabled(true);

        this.applyBranding(); // FIXME always do this after clearing bitmaps?

        // Temporary files, image caches, the last JSON call time, the bitmap base URL and storage
        // directories are all reset each time the logon screen resumes, so a new logon starts
        // without leftovers.
        DocumentFileActivity.clearTempDir(this);
        ImagePickerPanel.createImageCache(this).clear();
        AsyncImageLoader.createDiskCache(this).clear();
        JsonCall.resetLastCallTime();
        BitmapUtils.resetBaseUrl();
        StorageDirs.clearAll(this);

        // If small screen switch to portrait
        if (this.getAndroidApplicationProvider().isSmallScreen(this))
        {
            // Runs after applyBranding, so small screens stay portrait even when branding
            // requested sensor orientation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        PreferencesStore prefs = PreferencesStore.getInstance(this
                .getBaseContext());
        // The refresh below re-selects the current entry and triggers a selection callback; the
        // flag keeps that callback from restarting the screen.
        this.ignoreSpinnerSelection = true;
        refreshTenantSpinner(prefs);
        int tenantId = getSelectedTenant();
        // Example: "2-t2" stored before settings and "2-t3" now means the tenant changed, so the
        // screen restarts. previousTenantKey stays null until settings has been opened once.
        String tenantKey = tenantId + "-" + prefs.getTenantId(tenantId);
        if (this.previousTenantKey != null && !tenantKey.equals(this.previousTenantKey)) {
            this.launchV2Logon();
        } else {
            // When saving is not allowed the box is hidden and unchecked, so saveCredentials
            // stores a blank password.
            if (prefs.isSavePasswordAllowed())
            {
                this.savePasswordCheckbox.setVisibility(View.VISIBLE);
            }
            else
            {
                this.savePasswordCheckbox.setVisibility(View.GONE);
                this.savePasswordCheckbox.setChecked(false);
            }
            // The link is shown only when the flavor supplies a forgot-password controller.
            if (this.hasForgotPasswordLink()) {
                this.forgotPasswordLink.setText(Html.fromHtml("<u><i>Forgot password</i></u>"));
            } else {
                this.forgotPasswordLink.setVisibility(View.GONE);
            }
            // Coming back from settings keeps whatever the user typed. Any other resume unchecks
            // show-password and either blanks the field or reloads the saved password for the
            // profile.
            boolean returningFromSettings = this.settingsOpened;
            if (this.settingsOpened)
            {
                this.settingsOpened = false;
            }
            else
            {
                this.showPasswordCheckbox.setChecked(false);
                if (!this.savePasswordCheckbox.isChecked())
                {
                    this.passwordField.setText("");
                }
                else
                {
                    this.passwordField.setText(prefs.getPassword(tenantId));
                }
            }
            // passwordEmpty is recomputed only when the field was reset above, keeping its sticky
            // value after a settings round trip.
            if (!returningFromSettings) {
                this.passwordEmpty = this.passwordField.getText().toString().isEmpty();
            }

            // The applyBranding call earlier in this method clears brandingPending when it
            // succeeds. This second call therefore runs only if that call threw, or if
            // setBrandedMode was called again in between.
            if (brandingPending)
            {
                this.applyBranding();
            }
            // Attaching the layout listener after branding lets adjustLayout size the newly loaded
            // images.
            this.mainViewColor.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
            this.layoutPasses = 0;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void setBrandedMode()
    {
        // Only marks the request. The next applyBranding skips the GlobalGML defaults and, on
        // success, clears the flag and briefly disables logon via reenableLogonAfterDelay.
        this.brandingPending = true;
    }

    @Override
    public ActivityDialogController getUtil()
    {
        // Guarantees the intent carries a controller context before super.getUtil reads it. If
        // missing, a new LogonController is stored in the extras and opened in the client
        // application; later calls find it and skip creation. c() relies on this controller.
        if (this.getIntent().getExtras() == null
                || this.getIntent().getExtras().get("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT") == null)
        {
            // create a minimal controller context
            LogonController lc = new LogonController();
            this.getIntent().putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT",
                                      new ControllerContext(lc));
            ClientApplication.getInstance().openDialog(lc);
        }
        return super.getUtil();
    }
    

    // =======================private stuff==========================

    private void clearBrandImages() {
        // Drops all three brand images, releasing their bitmaps.
        BitmapUtils.clearImage(this.backgroundImage);
        BitmapUtils.clearImage(this.bottomLogo);
        BitmapUtils.clearImage(this.topLogo);
    }
    
    /**
     * Pairs a tenant id with the web logon URL used for it.
     */
    private class TenantEntry {
        public final String tenantId;
        public final String logonUrl;
        TenantEntry(String id, String url) {
            this.tenantId = id;
            this.logonUrl = url;
        }
    }
    /**
     * Holds two fixed tenant entries keyed by tenant id. Lookups are exact, case-sensitive string
     * matches, so an id differing in case or spacing is not found.
     */
    private Map<String, TenantEntry> buildTenantMap()
    {
        Map<String, TenantEntry> tenantURLMap = new HashMap<String, TenantEntry>();
        TenantEntry lear = new TenantEntry("lear", "https://dfw.examplesoft.example/vs404/SAMLResponse/contoso");
        tenantURLMap.put(lear.tenantId, lear);
        TenantEntry southern = new TenantEntry("southerncompany","https://ua-webauthentication.fabrikam.example/HostedRedirect.aspx?app=Examplesoft");
        tenantURLMap.put(southern.tenantId, southern);
        return tenantURLMap;
    }
    
    private void launchWebLogon(String tenantKey) {
        // Unknown ids do nothing, leaving the caller on the credentials form.
        TenantEntry tenantEntry = LogonActivity.tenantEntries.get(tenantKey);
        if (tenantEntry != null) {
            Intent webLogonIntent = new Intent(this.getBaseContext(), LogonActivityWeb.intentClass());
            // The web logon activity receives the URL and tenant id as extras.
            webLogonIntent.putExtra("ELDATO_LOGON_URL", tenantEntry.logonUrl);
            webLogonIntent.putExtra("TENANT_ID", tenantKey);
            this.startActivity(webLogonIntent);
            // Marks the hand-off so onDestroy does not end the process when this instance closes.
            this.launchingOther = true;
            
            PreferencesStore prefs = PreferencesStore.getInstance(this);
            // Preferences collapse to a single tenant: profile 0 holds the id and multi-tenant
            // mode is off, so the spinner has no options afterwards.
            prefs.setTenantProfileSelection(0);
            prefs.setTenantId(0, tenantEntry.tenantId);
            prefs.setMultiTenant(false);
            this.getUtil().handleClose();
        }
    }
    
    private void submitLogon()
    {
        // code to avoid double clicking the logon button
        if (!logonInProgress)
        {
            // The flag is cleared only in onResume, so one logon per visit to the screen goes
            // through and further taps return at once.
            logonInProgress = true;
        }
        else
        {
            return;
        }
        AndroidApplicationProvider.startMainActivity();
        // Values are read on this thread before the runnable runs, so later edits to the fields do
        // not change what is submitted.
        final String userId = this.userIdField.getText().toString();
        final String password = this.passwordField.getText().toString();
        AndroidApplicationProvider.getInstance().sendDeviceProperties(
                                                                      getBaseContext());
        // Inside the runnable, sendCredentials stores the settings first and then the controller
        // logs on with the captured user id and password.
        AlertHelper.runWithProgress(new Runnable() {
            @Override
            public void run()  {
                sendCredentials();
                c().logon(userId, password);
            }
        }, "Preparing", null);
        // Credentials are saved right after the runnable is handed to runWithProgress.
        this.saveCredentials();
    }

    private BrandedLogin brandedLogin;
    /**
     * True once the password field has been blank since the last reset; false means it still holds
     * the prefilled password.
     */
    private Boolean passwordEmpty;
    /**
     * Both are read only by onDestroy to decide whether to end the process.
     */
    private boolean launchingOther, backPressed;
    private boolean logonInProgress;
    /**
     * Starts true so the first selection callback after onCreate's spinner fill only records the
     * profile.
     */
    private boolean ignoreSpinnerSelection = true;
    private boolean settingsOpened;
    /**
     * Format "<profile>-<tenant id>", set when settings is opened.
     */
    private String previousTenantKey;
    /**
     * True when branding supplies a background and a credentials start percentage; it switches to
     * filler layout with logos hidden and portrait orientation.
     */
    private boolean credentialsFillerEnabled;
    /**
     * Logo heights as a percentage of the display height; applyBranding defaults them to 25 when
     * branding gives none.
     */
    private Integer topLogoPercent;
    private Integer bottomLogoPercent;
    private boolean brandingPending;
    private ScrollView logonBox;
    private ImageView topLogo, bottomLogo;
    private FrameLayout mainViewColor;
    private LinearLayout mainViewImage;
    private View poweredBy;
    private View topLogoHolder;
    private View introspectSmall, introspectMedium, introspectLarge;
    private Spinner tenantSpinner;
    private EditText userIdField;
    private EditText passwordField;
    private CheckBox savePasswordCheckbox;
    private CheckBox showPasswordCheckbox;
    private Button logonButton;
    private TextView forgotPasswordLink;
    private MenuItem marketMenuItem;
    private MenuItem settingsMenuItem;
    private MenuItem versionMenuItem;
    private ImageView backgroundImage;
    private View credentialsStartFiller;
    /**
     * Counts adjustLayout runs since the listener was last attached; above six the listener
     * removes itself.
     */
    private int layoutPasses;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Static, so every instance shares the map built in the latest onCreate.
     */
    private static Map<String, TenantEntry> tenantEntries;

    private void resizeTopLogo()
    {
        // topLogoPercent must already be set when a drawable is present; applyBranding assigns it
        // before each call.
        Drawable drawable = this.topLogo.getDrawable();
        if (drawable != null)
        {
            Integer percentAdjust = this.topLogoPercent;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.topLogoHolder.getLayoutParams();
            Display display = this.getAndroidApplicationProvider().getDisplay(this);
            // Example: 25 percent of a display 1920 pixels high gives a holder height of 480
            // pixels.
            layoutParams.height = (int) (percentAdjust.intValue() / 100.0 * display.getHeight());
            this.topLogoHolder.setLayoutParams(layoutParams);
            String tenantKey = PreferencesStore.getInstance(this).getTenantId(
                    this.getSelectedTenant());
            // The image is then fitted into that height, with upscaling capped by the branding's
            // maximum.
            Integer maxUp = this.brandedLogin.getTopLogoMaxUpScale(this, tenantKey);
            BrandedLogin.fitImageToView(this, this.topLogo, percentAdjust.intValue(),
                    maxUp, layoutParams.height, tenantKey);
        }
    }

    /**
     * Options exist only in multi-tenant mode, one for each of profiles 1 to 4 with a non-empty
     * id, labelled "<profile>-<id>". Example: ids only in profiles 1 and 3 give ["1-t1", "3-t3"].
     * Single-tenant mode gives an empty array, and callers then use profile 0.
     */
    private String[] getTenantOptions(PreferencesStore prefs)
    {
        ArrayList<String> options = new ArrayList<String>();
        if (prefs.isMultiTenant()) {
            String opt = prefs.getTenantId(1);
            if (opt.length() > 0) {
                options.add("1-" + opt);
            }
            opt = prefs.getTenantId(2);
            if (opt.length() > 0) {
                options.add("2-" + opt);
            }
            opt = prefs.getTenantId(3);
            if (opt.length() > 0) {
                options.add("3-" + opt);
            }
            opt = prefs.getTenantId(4);
            if (opt.length() > 0) {
                options.add("4-" + opt);
            }
        }
        return options.toArray(new String[options.size()]);
    }

    private void fillCredentials(PreferencesStore prefs, int tenantVal)
    {
        this.userIdField.setText(prefs.getUserId(tenantVal));
        this.passwordField.setText(prefs.getPassword(tenantVal));
        this.showPasswordCheckbox.setChecked(false);

        // determine if the password has been saved or not
        if (prefs.getPassword(tenantVal).length() > 0)
        {
            this.savePasswordCheckbox.setChecked(true);
        }
        else
        {
            this.savePasswordCheckbox.setChecked(false);
        }
    }

    private LogonController c() {
        // Casts the controller that getUtil placed in the intent's context.
        return (LogonController) this.getUtil().getViewController();
    }

    /**
     * Returns 0 when there are no tenant options. Otherwise the first character of the selected
     * label is parsed, for example "3-t3" gives 3, which works because profile numbers are single
     * digits. Before the spinner has a selection, the saved profile selection is used.
     */
    private int getSelectedTenant()
    {
        int result = 0;
        PreferencesStore prefs = PreferencesStore.getInstance(this.getBaseContext());
        // only read the spinner when tenant options exist
        if (this.getTenantOptions(prefs).length > 0)
        {	String tenantId = (String) this.tenantSpinner.getSelectedItem();
            if (tenantId == null) {
                result = prefs.getTenantProfileSelection();
            } else {
                result = Integer.valueOf(String.valueOf(tenantId.charAt(0)));
            }
        }
        return result;
    }

    /**
     * Returns the saved profile selection only when multi-tenant options exist, otherwise 0.
     */
    private int getDefaultTenantIndex(PreferencesStore prefs)
    {
        PreferencesStore prefs2 = PreferencesStore.getInstance(this.getBaseContext());
        int result = 0;
        if (this.getTenantOptions(prefs2).length > 0)
        {
            result = prefs.getTenantProfileSelection();
        }
        return result;
    }

    private void sendCredentials() {
        String userId = this.userIdField.getText().toString();
        String password = this.passwordField.getText().toString();
        PreferencesStore prefs = PreferencesStore.getInstance(this);
        int tenantId = getSelectedTenant();
        // The debug host replaces the normal host when the debug server flag is set.
        String hostName = prefs.getHostPath();
        if (prefs.isDebugServer()) {
            hostName = prefs.getHostPathDebug();
        }
        // Builds the settings from the selected profile's tenant id and the typed values, with an
        // empty final argument.
        LoginSettings credentials = new LoginSettings(hostName, prefs.getTenantId(tenantId), userId, password, "");
        this.getCvApplication().setSettings(credentials);
    }

    private void launchV2Logon()
    {
        // Starts a fresh logon screen, marks the hand-off so onDestroy does not kill the process,
        // and closes this one.
        Intent v2LogonIntent = new Intent(this.getBaseContext(), LogonActivity.getLogonV2Class());
        this.startActivity(v2LogonIntent);
        this.launchingOther = true;
        this.getUtil().handleClose();
    }

    private void saveCredentials()
    {
        PreferencesStore prefs = PreferencesStore.getInstance(this);
        // The current profile becomes the saved selection, so the next start preselects it.
        int tenantId = getSelectedTenant();
        prefs.setTenantProfileSelection(tenantId);

        // The user id is always stored; the password is stored only when the save box is checked,
        // otherwise a blank password replaces any earlier one.
        if (this.savePasswordCheckbox.isChecked())
        {
            prefs.savePassword(tenantId, this.userIdField.getText().toString(),
                               this.passwordField.getText().toString());
        }
        else
        {
            prefs.savePassword(tenantId, this.userIdField.getText().toString(), "");
        }
    }

    private void setViewBackground(ImageView v, Drawable drawable)
    {
        v.setBackgroundDrawable(drawable);
    }

    private void applyBranding()
    {
        try
        {
            // Old bitmaps are dropped first so each branding pass starts from empty images.
            this.clearBrandImages();
            String tenantKey = PreferencesStore.getInstance(this).getTenantId(this.getSelectedTenant());
            // use default icons from branding
            if (!this.brandingPending)
            {
                // Default GlobalGML values and action bar style are applied only on a normal pass,
                // not when setBrandedMode asked for branding.
                GlobalGML.initDefaultValues(tenantKey);
                GlobalGML.applyActionBarStyle(this.getSupportActionBar());
            }
            this.brandedLogin = BrandedLogin.createWithStyle(tenantKey);
            // Filler mode needs both a background and a credentials start value; adjustLayout uses
            // that value as a percentage of the available height.
            this.credentialsFillerEnabled = this.brandedLogin.hasBackground(this, tenantKey)
                    && this.brandedLogin.getCredentialsVStart(this, tenantKey) != null;

            // apply the background color
            Display display;
            // A missing branding colour sets colour 0, which is fully transparent.
            if (this.brandedLogin.getBackgroundColor(this, tenantKey) != null)
            {
                this.mainViewColor.setBackgroundColor(this.brandedLogin.getBackgroundColor(this, tenantKey));
            }
            else
            {
                this.mainViewColor.setBackgroundColor(0);
            }
            display = this.getAndroidApplicationProvider().getDisplay(this);
            // The background drawable is requested at the display's full width and height.
            if (this.brandedLogin.hasBackground(this, tenantKey))
            {
                Drawable drawable = this.brandedLogin.getBackgroundDrawable(this, tenantKey,
                                                                            display.getWidth(), display.getHeight());
                if (drawable != null)
                {
                    this.backgroundImage.setVisibility(View.VISIBLE);
                    String placement = this.brandedLogin.getBackgroundPlacement(
                                                                                this, tenantKey);
                    // A null or "stretch" placement draws the image as the view background,
                    // filling the view.
                    if (placement == null || placement.equals("stretch"))
                    {
                        this.backgroundImage.setImageDrawable(null);
                        this.setViewBackground(this.backgroundImage, drawable); // stretch by default
                    }
                    else if (placement.equals("tile"))
                    {
                        // Tiling is applied only to a BitmapDrawable, since the repeat tile mode
                        // is set on it; any other drawable hides the background view.
                        if (drawable instanceof BitmapDrawable)
                        {
                            this.setViewBackground(this.backgroundImage, null);
                            this.setViewBackground(this.backgroundImage, drawable);
                            ((BitmapDrawable) drawable).setTileModeXY(
                                                                      Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            this.setViewBackground(this.backgroundImage, drawable); // tile
                        }
                        else
                            this.backgroundImage.setVisibility(View.GONE);
                    }
                    else if (placement.equals("fit"))
                    {
                        // "fit" shows the image as content with adjusted bounds; "fill" crops it
                        // to cover the view. An unknown placement makes the view visible without
                        // changing its image or background.
                        this.backgroundImage.setImageDrawable(drawable); // fit
                        this.setViewBackground(this.backgroundImage, null);
                        this.backgroundImage.setAdjustViewBounds(true);
                    }
                    else if (placement.equals("fill"))
                    {
                        this.backgroundImage.setImageDrawable(drawable);
                        this.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        this.setViewBackground(this.backgroundImage, null); // fill
                    }

                }
                else
                {
                    this.backgroundImage.setVisibility(View.GONE);
                }
            }
            else
            {
                this.backgroundImage.setVisibility(View.GONE);
            }
            // In filler mode both logos are hidden and the orientation ends as portrait; otherwise
            // the sensor decides orientation.
            if (this.credentialsFillerEnabled)
            {
                this.topLogo.setVisibility(View.GONE);
                this.bottomLogo.setVisibility(View.GONE);
                this.credentialsStartFiller.setVisibility(View.VISIBLE);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                this.credentialsStartFiller.setVisibility(View.GONE);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (this.brandedLogin.hasTopLogo(this, tenantKey))
                {
                    this.topLogoPercent = this.brandedLogin.getTopLogoSize(this, tenantKey);
                    // A missing size falls back to 25 percent.
                    this.topLogoPercent = this.topLogoPercent == null ? 25 : this.topLogoPercent;
                    // Example: 25 percent of a 1920-pixel current display gives a 480-pixel
                    // request height for the logo drawable.
                    int logoHeight = (int) (this.topLogoPercent.intValue() / 100.0 * this.getAndroidApplicationProvider().getCurrentDisplay().getHeight());
                    Drawable drawable = this.brandedLogin.getTopLogoDrawable(this, tenantKey,
                                                                             display.getWidth(), logoHeight);
                    if (drawable != null)
                    {
                        this.topLogo.setImageDrawable(drawable);
                        this.topLogo.setVisibility(View.VISIBLE);
                        this.resizeTopLogo();
                    }
                    else
                    {
                        this.topLogo.setVisibility(View.GONE);
                    }
                }
                else if (this.brandedLogin.hidesDefaultTopLogo(tenantKey))
                {
                    this.topLogo.setVisibility(View.GONE);
                }
                else
                {
                    // Without a custom top logo, and unless branding hides the default, the
                    // built-in banner is shown at 25 percent height.
                    this.topLogoPercent = 25;
                    this.topLogo.setVisibility(View.VISIBLE);

                    this.topLogo.setImageResource(R.drawable.brand_banner);
                    this.resizeTopLogo();
                }
                if (this.brandedLogin.hasBottomLogo(this, tenantKey))
                {
                    // Mirrors the top logo: a missing size gives 25 percent, and the height
                    // requested is that share of the current display height.
                    this.bottomLogoPercent = this.brandedLogin.getBottomLogoSize(
                            this, tenantKey);
                    this.bottomLogoPercent = this.bottomLogoPercent == null ? 25 : this.bottomLogoPercent;
                    int logoHeight = (int) (this.bottomLogoPercent.intValue() / 100.0 * this.getAndroidApplicationProvider().getCurrentDisplay().getHeight());
                    Drawable drawable = this.brandedLogin.getBottomLogoDrawable(this, tenantKey,
                                                                                display.getWidth(), logoHeight);
                    if (drawable != null)
                    {
                        this.bottomLogo.setImageDrawable(drawable);
                        this.bottomLogo.setVisibility(View.VISIBLE);

                        String gravity = this.brandedLogin.getBottomLogoPlacement(
                                this, tenantKey);
                        // The placement can be "top", "center" or "bottom". Any other value keeps
                        // the existing gravity, though the layout params are still reapplied.
                        if (gravity != null)
                        {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.bottomLogo.getLayoutParams();
                            switch (gravity)
                            {
                            case "top":
                            {
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                break;
                            }
                            case "center":
                            {
                                layoutParams.gravity = Gravity.CENTER;
                                break;
                            }
                            case "bottom":
                            {
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                                break;
                            }
                            }
                            this.bottomLogo.setLayoutParams(layoutParams);
                        }
                    }
                    else
                    {
                        this.bottomLogo.setVisibility(View.GONE);
                    }
                }
                else
                {
                    this.bottomLogo.setVisibility(View.GONE);
                }
            }

            // apply font color
            Integer fontColor = this.brandedLogin.getFontColor(this, tenantKey);
            // A missing font colour leaves the default text colours on all fields.
            if (fontColor != null)
            {
                this.savePasswordCheckbox.setTextColor(fontColor);
                this.showPasswordCheckbox.setTextColor(fontColor);
                this.userIdField.setTextColor(fontColor);
                this.userIdField.setHintTextColor(fontColor);
                this.passwordField.setTextColor(fontColor);
                this.passwordField.setHintTextColor(fontColor);
                this.forgotPasswordLink.setTextColor(fontColor);
                this.forgotPasswordLink.setHintTextColor(fontColor);
            }

            // Reached only when every step above succeeded; a requested branding pass then
            // disables logon briefly while branding completes.
            if (this.brandingPending)
            {
                this.brandingPending = false;
                this.reenableLogonAfterDelay();
            }
        }
        catch (Exception oome)
        {
            AlertHelper.showError("Branding Error", oome);
        }

    }

    private void adjustLayout()
    {
        Display display = this.getAndroidApplicationProvider().getDisplay(this);
        // availableHeight is the display height minus the main view height, and totalVH below is
        // the display height minus availableHeight. Example: with a 1920 display and an 1800 view,
        // availableHeight is 120 and totalVH is 1800.
        int availableHeight = display.getHeight()
                - this.mainViewColor.getHeight();
        this.getAndroidApplicationProvider().setOrientation(availableHeight);
        // The measured heights of the three probe views are handed to ViewStyles on every pass.
        ViewStyles.setAccentColor(this.introspectSmall.getHeight());
        ViewStyles.setRowColor(this.introspectMedium.getHeight());
        ViewStyles.setHeaderColor(this.introspectLarge.getHeight());
        display = this.getAndroidApplicationProvider().getDisplay(this);
        double totalVH = display.getHeight() - availableHeight;
        String tenantKey = PreferencesStore.getInstance(this).getTenantId(this.getSelectedTenant());
        // limit the number of layout passes so the intro-spect box
        // does not keep changing the layout
        this.layoutPasses++;
        // The listener removes itself on the seventh pass, which still finishes; later passes run
        // only after onResume or a configuration change re-attaches it.
        if (this.layoutPasses > 6)
        {
            this.mainViewColor.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
        }
        // resize only happens of a v-start fill
        if (this.credentialsFillerEnabled)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.credentialsStartFiller.getLayoutParams();
            // Example: a credentials start of 30 with totalVH 1800 gives a 540-pixel filler above
            // the credentials.
            layoutParams.height = (int) (this.brandedLogin.getCredentialsVStart(this, tenantKey) / 100.0 * totalVH);
            this.credentialsStartFiller.setLayoutParams(layoutParams);
        }
        // The top logo is resized when either the default banner or a custom logo is in use.
        if (!this.brandedLogin.hidesDefaultTopLogo(tenantKey) || this.brandedLogin.hasTopLogo(this, tenantKey))
        {
            this.resizeTopLogo();
        }
        int ph = this.poweredBy.getHeight();
        // fit the bottom logo into the space left below the credentials region
        Integer percentAdjust = this.bottomLogoPercent;
        if (this.brandedLogin.hasBottomLogo(this, tenantKey) && this.bottomLogo.getDrawable() != null)
        {
            Integer maxUp = this.brandedLogin.getBottomLogoMaxUpScale(this, tenantKey);
            // The bottom logo gets what remains below the credentials. Example: 1800 minus a
            // 60-pixel powered-by strip minus a 1000-pixel logon box leaves 740 pixels.
            // bottomLogoPercent was set in applyBranding whenever a bottom logo exists.
            int height = (int) totalVH - ph - this.logonBox.getHeight();
            BrandedLogin.fitImageToView(this, this.bottomLogo, percentAdjust.intValue(),
                    maxUp, height, tenantKey);
        }

        // Bottom padding equal to the powered-by strip keeps images from drawing under it.
        this.backgroundImage.setPadding(0, 0, 0, (int) ph);
        this.mainViewImage.setPadding(0, 0, 0, (int) ph);
    }

    private void reenableLogonAfterDelay()
    {
        // Posted to the handler from onResume's createHandler. On that handler's thread it
        // disables the button, waits one second, completes branding, then re-enables logon.
        Runnable disable = new Runnable() {
            @Override
            public void run()
            {
                LogonActivity.this.logonButton.setEnabled(false);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                    ignore.printStackTrace();
                }
                AndroidApplicationProvider.getInstance().completeBranding();
                LogonActivity.this.logonButton.setEnabled(true);
            }
        };
        this.getUtil().getHandler().post(disable);
    }

    private void refreshTenantSpinner(PreferencesStore prefs)
    {
        // -1 tells populateTenantSpinner to keep the currently selected profile.
        populateTenantSpinner(prefs, -1);
    }

    private void populateTenantSpinner(PreferencesStore prefs, int indexVal)
    {
        // No options means single-tenant mode; the spinner is hidden and profile 0 applies.
        final String[] options = this.getTenantOptions(prefs);
        if (indexVal == -1)
        {
            // use currently selected tenant
            indexVal = this.getSelectedTenant();
        }
        // hide the spinner if no tenants are configured
        if (0 != options.length)
        {
            this.tenantSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, options)
            {
                @Override
                public View getView(int position, View convertView,
                        ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    // Each row takes the branding font colour for the selected tenant.
                    // brandedLogin is assigned by applyBranding, so rows drawn before the first
                    // branding pass would find it unset.
                    String tenantKey = PreferencesStore.getInstance(LogonActivity.this).getTenantId(
                            LogonActivity.this.getSelectedTenant());
                    Integer fontColor = LogonActivity.this.brandedLogin.getFontColor(
                            LogonActivity.this, tenantKey);
                    if (fontColor != null)
                    {
                        TextView text = (TextView) view;
                        text.setTextColor(fontColor);
                    }
                    return view;
                }

            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.tenantSpinner.setAdapter(adapter);
            // entries start with the tenant number
            for (int index = 0; index < options.length; index++)
            {
                // Each option begins with its profile digit and is matched against indexVal.
                // Example: indexVal 3 with ["1-t1", "3-t3"] selects position 1. No match,
                // including indexVal 0, leaves the adapter's default first item selected.
                String valueStr = options[index];
                String t = String.valueOf(valueStr.charAt(0));
                String valueIndex = String.valueOf(indexVal);
                if (valueIndex.equals(t))
                {
                    this.tenantSpinner.setSelection(index);
                    break;
                }
            }
        }
        else
        {
            this.tenantSpinner.setVisibility(View.GONE);
        }
    }

    private boolean hasForgotPasswordLink() {
        // An empty user id is passed only to test whether the flavor provides a controller at all.
        return FlavorProvider.getInstance().getForgotPasswordController("") != null;
    }

}
