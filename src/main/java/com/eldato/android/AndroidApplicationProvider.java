/*
 * Connects the shared client framework to Android by serving as its context, call listener and
 * preference listener, and holding one process-wide instance reachable through getInstance. The
 * constructor syncs managed configuration into preferences, builds the ClientApplication with this
 * object and an error adapter, and sends a list of device properties to it. Server dialogs are
 * turned into controllers, server errors into styled text, and URLs, email and phone requests into
 * intents started from the activity the activity provider reports. Diagnostic history of recent
 * calls and errors is kept only while the diagnostics preference is on. A flag map with clear
 * times, a stored pending page, and a static session-expired flag carry state between screens.
 */
package com.eldato.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.app.core.ClientApplication;
import com.app.core.ClientContext;
import com.app.core.ClientException;
import com.app.core.ErrorReporter;
import com.app.core.ValueFormatter;
import com.client.app.core.view.DialogDefinition;
import com.client.app.core.control.dialog.LegacyListModel;
import com.client.app.core.control.dialog.SessionErrors;
import com.b.app.binding.EditorController;
import org.json.JSONObject;
import org.json.JSONException;
import com.eldato.android.activity.CvActivityCallbacks;
import com.eldato.android.activity.CvBaseActivity;
import com.eldato.android.activity.DocumentFileActivity;
import com.eldato.android.activity.DocumentImageActivity;
import com.eldato.android.activity.DownloadAndDisplayActivity;
import com.eldato.android.activity.ForcedCloseActivity;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.eldato.android.controller.ActivityLauncherController;
import com.eldato.android.controller.LauncherImageController;
import com.eldato.android.controller.LogonController;
import com.eldato.android.controller.MenuController;
import com.eldato.android.controller.WelcomeController;
import com.eldato.android.util.UrlResolver;
import com.eldato.model.CallListener;
import com.eldato.model.CallListenerHub;
import com.eldato.model.CallRecord;
import com.eldato.model.DialogResponse;
import com.eldato.model.MenuDef;
import com.eldato.model.ServerException;
import com.eldato.model.UserMessage;
import com.eldato.model.WorkbenchMenuEntry;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class AndroidApplicationProvider implements SharedPreferences.OnSharedPreferenceChangeListener, ClientContext, CallListener {

    /**
     * Density is read from the first activity asked and cached for the whole process, so later
     * activities reuse that value.
     */
    private static Integer densityDpi;

    /**
     * Static so it outlives any single provider; set when a pending page fails with an expired or
     * missing session, and cleared after that page run is handed off.
     */
    private static boolean sessionExpired = false;
    /**
     * Set at the start of the constructor and cleared by shutdown; static helpers in this class
     * dereference it without a null check.
     */
    private static AndroidApplicationProvider instance;
    private static AppLog.TaggedLog logger = new AppLog.TaggedLog(AndroidApplicationProvider.class, true);
    private ClientApplication connection;
    private CvActivityCallbacks activityProvider;
    private Handler handler;
    private Context context;
    /**
     * Tri-state: null means the diagnostics preference has not been read yet and the preference
     * listener is not registered.
     */
    private Boolean callLoggingEnabled;
    private ErrorReporter responseHandler;
    /**
     * Last where/message pair given to setErrorInfo.
     */
    private ErrorInfo lastError;
    /**
     * Limits the form factor log in getDisplay to the first call on this instance.
     */
    private boolean formFactorLogged;

    /**
     * Set while resetNavigation runs the logon dialog, so a nested call can tell it is
     * re-entering.
     */
    private boolean redirecting;
    /**
     * Bounded history of completed calls, at most 100, oldest first.
     */
    private ArrayList<CallRecord> recentCalls = new ArrayList<>();
    /**
     * Bounded history of display errors, at most 100, oldest first.
     */
    private ArrayList<AlertHelper.ErrorRecord> recentErrors = new ArrayList<>();
    private int orientation;
    /**
     * Time in milliseconds set by markCacheCutoff; 0 means no cutoff, and isFlagSet then looks
     * only at the flags map.
     */
    private long cacheCutoff;
    /**
     * Holds only Boolean.TRUE values; a cleared flag is removed and its clear time goes into
     * removedTimes.
     */
    private HashMap<String, Boolean> flags;
    private HashMap<String, Long> removedTimes = new HashMap<>();
    /**
     * Dialog request opened by runPendingPage; null means no pending page.
     */
    private WorkbenchMenuEntry currentPage;

    /**
     * Steps run in order: the instance is published first, the connection is built only after
     * responseHandler exists because getResponseHandler is passed in, and device properties need
     * the connection to be set.
     */
    public AndroidApplicationProvider(final Activity activity) {
        AppLog.logDebugTagged("AndroidApplicationProvider", "Start");
        instance = this;
        this.context = activity;
        // Registered on the application, so it tracks every activity of the process, not only this
        // one.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityTracker());

        PreferencesStore prefs = PreferencesStore.getInstance(context);
        // Managed configuration wins over stored preferences: a differing tenant id is written
        // into slot 0.
        if (getTenantId(activity) != null) {
            if (!prefs.getTenantId(0).equals(getTenantId(activity))) {
                prefs.setTenantId(0, getTenantId(activity));
            }
        }
        // A differing default user id replaces the user in slot 0 with an empty password, so the
        // stored password is dropped.
        if (getDefaultUserId(activity) != null) {
            if (!prefs.getUserId(0).equals(getDefaultUserId(activity))) {
                prefs.savePassword(0, getDefaultUserId(activity), "");
            }
        }
        handler = new Handler();
        responseHandler = new ErrorHandlerAdapter();

        // Makes the list model load synchronously for everything built afterwards.
        LegacyListModel.setSynchronous(true);

        setClientApplication(new ClientApplication(this, getResponseHandler(), getMdmKey(activity)));
        // Sends properties once on this thread so the connection has them before it goes further;
        // the background thread below sends a fresh list again.
        sendDeviceProperties(activity);
        // The connection starts offline.
        getConnection().setOnline(false);
        flags = new HashMap<>();
        // Registers for onStart/onEnd of every server call passing through the hub.
        CallListenerHub.getInstance().addListener(this);

        ValueFormatter.setFormatter(new CurrencyFormatter());

        // The crash reporter starts only for non-beta flavors, using the key from preferences when
        // present and the built-in key otherwise.
        if (!FlavorProvider.getInstance().isBeta()) {
            String crittercismId = prefs.getCrittercismIdAndroid() != null ? prefs.getCrittercismIdAndroid() : CrashReporter.getApiKey();
            CrashReporter.start(activity.getApplicationContext(), crittercismId);
        }

        // Editor cache paths are static, so they apply to every editor controller created from now
        // on.
        EditorController.binaryCachePath = StorageDirs.getLbfDir(activity).getAbsolutePath();
        EditorController.documentCachePath = StorageDirs.getPendingDir(activity).getAbsolutePath();
        // Permits all thread-policy operations, including disk and network access on the calling
        // thread, for the rest of the process.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendDeviceProperties(activity);
            }
        };

        new Thread(runnable).start();

        AppLog.logDebugTagged("AndroidApplicationProvider", "End");
    }

    private static void clearSessionExpired() {
        sessionExpired = false;
    }

    public static AndroidApplicationProvider getInstance() {
        return instance;
    }

    /**
     * Measures the default display of the given activity only on the first call; every later call
     * returns the cached value whichever activity is passed.
     */
    private static int getDensityDpi(Activity activity) {
        if (densityDpi == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        }
        return densityDpi;
    }

    /**
     * True on API level 16 or later.
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * True on API level 19 or later.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True on API level 21 or later.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True on API level 23 or later.
     */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True on API level 24 or later.
     */
    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isSessionExpired() {
        return sessionExpired;
    }

    public static void setSessionExpired() {
        sessionExpired = true;
    }

    /**
     * Needs both the instance and an activity provider with a current activity, since the home
     * activity is started from that context.
     */
    public static void startMainActivity() {
        Intent intent = new Intent(getInstance().getCurrentContext(), WorkbenchActivity.getHomeActivityClass());
        getInstance().getCurrentContext().startActivity(intent);
    }

    /**
     * Records an image that could not be shown: it is logged, and while call logging is on it is
     * kept with the recent errors the app console lists.
     */
    public void logImageFailure(String url, String kind) {
        logger.log("logImageFailure", "Unable to show " + kind + ": " + url);
        if (isCallLoggingEnabled()) {
            addRecentError(new AlertHelper.ErrorRecord("Unable to show " + kind, url));
        }
    }

    /**
     * Appends and then trims from the front; with 100 entries stored, adding one removes the
     * oldest, so the size stays 100.
     */
    void addRecentError(AlertHelper.ErrorRecord record) {
        recentErrors.add(record);
        while (recentErrors.size() > 100) {
            recentErrors.remove(0);
        }
    }

    @Override
    public Object handleMessage(ServerException message) {
        // Server messages become the icon-annotated text built by buildErrorMessage.
        return buildErrorMessage(message);
    }

    @Override
    public LegacyListModel createDialog(DialogResponse response) {
        // findDialogView always returns null, so this returns null too.
        return findDialogView(response);
    }

    public ClientApplication getConnection() {
        return connection;
    }

    /**
     * Falls back to "UNKNOWN" when the package manager cannot find this package.
     */
    public String getVersionName() {
        String name = "UNKNOWN";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    public void setErrorInfo(String where, String message) {
        lastError = new ErrorInfo(where, message);
    }

    public void sendDeviceProperties(final Context context) {
        // Replaces the connection's property list with a freshly built one; the connection must
        // already be set.
        getConnection().setPropertyNames(buildDeviceProperties(context));
    }

    /**
     * Requires the activity provider and its current activity to be set.
     */
    public Display getCurrentDisplay() {
        return getDisplay(getActivityProvider().getActivity());
    }

    @SuppressLint("NewApi")
    public Display getDisplay(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (!formFactorLogged) {
            String formFactor = "Form factor: ";
            // The three checks partition devices: small is defined as neither medium nor large, so
            // "Unknown" cannot be chosen.
            formFactor += isSmallScreen(context) ? "Small" : isMediumScreen(context) ? "Medium" : isLargeScreen(context) ? "Large" : "Unknown";
            Point size = new Point();
            display.getSize(size);
            size.x = display.getWidth();
            size.y = display.getHeight();
            logger.log("AndroidApplicationProvider", "FormFactor: " + formFactor + "  DisplaySize: " + size.x + "w  " + size.y + "h");

            formFactorLogged = true;
        }
        return display;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int o) {
        this.orientation = o;
    }

    /**
     * Taking the minimum gives the same value in portrait and landscape; a 1080x1920 display
     * yields 1080.
     */
    public int getSmallestDisplaySide() {
        Display display = getCurrentDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return Math.min(width, height);
    }

    protected void setClientApplication(ClientApplication value) {
        this.connection = value;
    }

    public CvActivityCallbacks getActivityProvider() {
        return activityProvider;
    }

    public void setActivityProvider(CvActivityCallbacks activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * Exact match against the high-density bucket; a device in another bucket returns false here
     * even if its density is higher.
     */
    public boolean isHighDensity() {
        return getDensityDpi(getActivityProvider().getActivity()) == DisplayMetrics.DENSITY_HIGH;
    }

    public boolean isXhighDensity() {
        return getDensityDpi(getActivityProvider().getActivity()) == DisplayMetrics.DENSITY_XHIGH;
    }

    public void clearCalls() {
        recentCalls.clear();
    }

    public void clearErrors() {
        recentErrors.clear();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the forced-close
     * activity in the task, instead of stacking a new one on top.
     */
    public void startLoginActivity() {
        Intent intent = new Intent(getCurrentContext(), ForcedCloseActivity.getForcedCloseClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getCurrentContext().startActivity(intent);
    }

    public Context getCurrentContext() {
        return getActivityProvider().getActivity();
    }

    /**
     * The first call registers this object for preference changes and reads diagnostics; after
     * that the cached value is kept current by onSharedPreferenceChanged.
     */
    boolean isCallLoggingEnabled() {
        if (callLoggingEnabled == null) {
            PreferencesStore.getInstance(getCurrentContext()).registerPreferenceListener(this);
            callLoggingEnabled = PreferencesStore.getInstance(getCurrentContext()).getDiagnostics();
        }
        return callLoggingEnabled;
    }

    /**
     * Returns a copy as an array, so callers can iterate while new calls are recorded.
     */
    public CallRecord[] getRecentCalls() {
        CallRecord[] list = new CallRecord[recentCalls.size()];
        recentCalls.toArray(list);
        return list;
    }

    public AlertHelper.ErrorRecord[] getRecentErrors() {
        AlertHelper.ErrorRecord[] list = new AlertHelper.ErrorRecord[recentErrors.size()];
        recentErrors.toArray(list);
        return list;
    }

    public boolean isOnline() {
        RootDetector rootDetector = new RootDetector();
        return rootDetector.isRooted();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a device
     * without a dialer gets an info alert.
     */
    public void dialPhone(String number) {
        Intent dialIntent = new Intent("android.intent.action.DIAL");
        dialIntent.setData(Uri.parse("tel:" + number));
        try {
            getActivityProvider().getActivity().startActivity(dialIntent);
        } catch (ActivityNotFoundException e) {
            AlertHelper.showInfo("Error", "Your device has no application to handle this request.");
        }
    }

    // Clean up global stuff.
    public void shutdown() {
        getConnection().clearNavigationStack();
        setClientApplication(null);
        ClientApplication.clearInstance();
        instance = null;
        CvBaseActivity.destroyGlobals();
    }

    public ErrorReporter getResponseHandler() {
        return responseHandler;
    }

    /**
     * Matches by substring of the icon name, in a fixed order, so a name containing both
     * "phone.png" and "envelope.png" gets the email icon; a null or unmatched name gets the gray
     * ball.
     */
    public Drawable getIconFor(MenuDef menuDef) {
        String icon = menuDef.getIconName() == null ? "" : menuDef.getIconName();
        if (icon.contains("barcodeScan.png")) {
            return getDrawableById(R.drawable.button_barcode_16);
        }
        if (icon.contains("envelope.png")) {
            return getDrawableById(R.drawable.button_email_16);
        }
        if (icon.contains("fileUpload.png")) {
            return getDrawableById(R.drawable.button_file_upload_16);
        }
        if (icon.contains("phone.png")) {
            return getDrawableById(R.drawable.button_phone_16);
        }
        if (icon.contains("webURL.png")) {
            return getDrawableById(R.drawable.button_web_16);
        }
        return getDrawableById(R.drawable.icon_ball_gray);
    }

    /**
     * Anything that is neither medium nor large counts as small, including when preferences hold a
     * value outside the array's medium and large entries.
     */
    public boolean isSmallScreen(final Context context) {
        return !isMediumScreen(context) && !isLargeScreen(context);
    }

    /**
     * Array entry 2 is the medium value; a device already large is excluded, so a large layout
     * with no stored setting is medium only if it is not xlarge.
     */
    public boolean isMediumScreen(final Context context) {
        String mediumFormFactor = context.getResources().getStringArray(R.array.logon_preference_form_factor_value)[2];
        return !isLargeScreen(context) && isFormFactor(context, mediumFormFactor, Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Array entry 3 is the large value, checked against the xlarge screen layout.
     */
    public boolean isLargeScreen(Context context) {
        String largeFormFactor = context.getResources().getStringArray(R.array.logon_preference_form_factor_value)[3];
        return isFormFactor(context, largeFormFactor, Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Returns true if the configured form factor, or failing that the screen layout, matches formFactor.
     */
    private boolean isFormFactor(final Context context, String formFactor, int ff) {
        String setting = PreferencesStore.getInstance(context).getFormFactor();
        // If no setting, determined by screen layout
        if (setting == null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= ff) {
            setting = formFactor;
        }
        return setting != null && setting.equals(formFactor);
    }

    /**
     * Builds one line per user message, each starting with a severity icon; when no messages exist
     * it falls back to known session errors, then the exception's message, its name, and finally a
     * fixed text, so the result is never empty.
     */
    public SpannableStringBuilder buildErrorMessage(ServerException msg) {
        SpannableStringBuilder err = new SpannableStringBuilder();
        List<UserMessage> messages = msg.getUserMessages();

        // Reads the activity through the client application's context, which must be this provider
        // for the cast to succeed.
        Activity activity = ((AndroidApplicationProvider) ClientApplication.getInstance().getContext()).getActivityProvider().getActivity();

        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                UserMessage eam = messages.get(i);
                // Two spaces act as a placeholder; the span below replaces the first of them with
                // the icon. On an empty builder the text is "  " and the span covers 0 to 1.
                err.append("  ");
                int drawableId;
                if (eam.isInfo())
                    drawableId = R.drawable.information_16;
                else if (eam.isWarning())
                    drawableId = R.drawable.warning_annotation_16;
                else
                    drawableId = R.drawable.error_annotation_16;
                err.setSpan(new ImageSpan(activity, drawableId, ImageSpan.ALIGN_BASELINE),
                        err.length() - 2, err.length() - 1, 0);

                err.append(eam.getMessage());
                // With more than one message every line, the last included, ends with a newline;
                // with two messages A and B the text is "  A\n  B\n" plus icons.
                if (1 < messages.size()) {
                    err.append("\n");
                }
            }
        }

        // Only session errors are recognised in this fallback; a blank or whitespace-only message
        // is skipped so the name or fixed text is used instead.
        if (err.length() == 0) {
            if (SessionErrors.isDialogModelNotFoundError(msg)) {
                err.append("The server-side window handler has been unexpectedly closed.");
            } else if (SessionErrors.isSessionExpiredError(msg)) {
                err.append("The server-side session handler has expired.  Please log on again.");
            } else if (SessionErrors.isSessionNotFoundError(msg)) {
                err.append("The server-side session handler has been unexpectedly closed.  Please log on again.");
            } else if (msg.getMessage() != null && msg.getMessage().trim().length() > 0) {
                err.append(msg.getMessage());
            }
        }
        if (err.length() == 0 && msg.getName() != null) {
            err.append(msg.getName());
        }
        if (err.length() == 0) {
            err.append("Unidentified WSException returned.");
        }
        return err;
    }

    private String getMdmKey(Context context) {
        return ManagedConfig.getMdmKey(context);
    }

    private String getDefaultUserId(final Context context) {
        return ManagedConfig.getDefaultUserId(context);
    }

    public String getTenantId(final Context context) {
        return ManagedConfig.getTenantId(context);
    }

    @Override
    public Object handleError(Throwable e) {
        SpannableStringBuilder err;
        if (e instanceof ClientException && ((ClientException) e).getServerResponse() != null) {
            err = buildErrorMessage(((ClientException) e).getServerResponse());
        } else {
            err = new SpannableStringBuilder();
            if (e.getMessage() != null) {
                // Messages of five characters or fewer get the exception's toString added; a
                // message "Oops" of type RuntimeException gives "Oops\njava.lang.RuntimeException:
                // Oops".
                if (e.getMessage().length() > 5) {
                    err.append(e.getMessage());
                } else {
                    err.append(e.getMessage());
                    err.append("\n");
                    err.append(e.toString());
                }
            }
            // A throwable with a null message falls back to its toString alone.
            if (err.length() == 0) {
                err.append(e.toString());
            }
        }
        return err;
    }

    @Override
    public String describeError(Throwable e) {
        String err = null;
        if (e instanceof ClientException && ((ClientException) e).getServerResponse() != null) {
            err = ((ClientException) e).getServerResponse().getTitle();
        }
        if (err != null && !err.trim().isEmpty()) {
            return err;
        }
        return "Error";
    }

    public boolean hasPendingPage() {
        return currentPage != null;
    }

    /**
     * The page is stored only for loggable flavors; otherwise the call has no effect and
     * hasPendingPage keeps its previous answer.
     */
    public void setPendingPage(WorkbenchMenuEntry pendingPage) {
        if (FlavorProvider.getInstance().isLoggable()) {
            this.currentPage = pendingPage;
        }
    }

    public void refreshPage() {
        runPendingPage(false);
    }

    /**
     * The page request runs inside the error handler's runWithMessage with the page name and
     * "Building page". With redirectOnExpiry true, a missing or expired server session marks the
     * session expired and opens logon instead of reporting the error.
     */
    public void runPendingPage(final boolean redirectOnExpiry) {
        if (currentPage != null) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        ClientApplication.getInstance().openDialogFromRequest(currentPage);
                    } catch (final Throwable ex) {
                        boolean handled = false;
                        if (redirectOnExpiry && ex instanceof ClientException) {
                            ClientException cex = (ClientException) ex;
                            if (cex.getServerResponse() != null) {
                                ServerException wex = cex.getServerResponse();
                                // The session cases are recognised only by these exact exception
                                // class names from the server response; other names fall through
                                // to reportError.
                                if (wex.getName() != null && (
                                        wex.getName().equals("com.selnero.core.dialog.SessionNotFoundException") ||
                                                wex.getName().equals("com.selnero.core.dialog.SessionExpiredException"))) {
                                    handled = true;
                                    setSessionExpired();
                                    Intent intent = new Intent(AndroidApplicationProvider.getInstance().getCurrentContext(), LogonActivity.getLogonV2Class());
                                    AndroidApplicationProvider.getInstance().getCurrentContext().startActivity(intent);
                                }
                            }
                        }
                        if (!handled) {
                            ClientApplication.getInstance().getErrorHandler().reportError(ex);
                        }
                    }
                }
            };

            ClientApplication.getInstance().getErrorHandler().runWithMessage(runner, currentPage.getName(), "Building page");
            // Resets the static expiry flag once runWithMessage has returned.
            clearSessionExpired();
        }
    }

    public void sendEmail(String recipient) {
        sendEmail(recipient, null, null);
    }

    /**
     * Recipient goes in as a one-element array; subject and body are added only when non-null, and
     * any failure to start the chooser is shown as an error.
     */
    public void sendEmail(final String recipient, final String subject, final String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        if (subject != null)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            getActivityProvider().getActivity().startActivity(emailIntent);
        } catch (Throwable e) {
            AlertHelper.showError(e);
        }
    }

    /**
     * Reads the "server_contract_version" entry from the application meta-data; "UNKNOWN" is kept
     * only when the package cannot be found.
     */
    public String getServerContractVersion() {
        String version = "UNKNOWN";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = (String) appInfo.metaData.get("server_contract_version");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The client version the logon sends: the server contract version.
     */
    @Override
    public String getTenantId() {
        return getServerContractVersion();
    }

    /**
     * Height in pixels of the action bar over the current activity, 0 when none is showing.
     */
    public int getHeaderHeight() {
        Activity activity = getActivityProvider().getActivity();
        if (activity instanceof AppCompatActivity) {
            android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                return actionBar.getHeight();
            }
        }
        return 0;
    }

    /**
     * Called when the logon screen shows the branding downloaded at logon; the logon goes on to
     * the home page.
     */
    public void completeBranding() {
        clearState();
    }

    /**
     * Called when the web logon screen returns in branded mode; the logon goes on to the home
     * page.
     */
    public void resumeFromBrandedMode() {
        clearState();
    }

    /**
     * Notifications are offered when the server named a notifications page.
     */
    public boolean isNotificationsEnabled() {
        return hasPendingPage();
    }

    /**
     * Opens the notifications page; an expired session goes back to logon.
     */
    public void showNotifications() {
        runPendingPage(true);
    }

    /**
     * The MIME type comes from the URL; when none is found, openUrl takes the browser path.
     */
    public void openWorkbench(String url) {
        String mimeType = DownloadAndDisplayActivity.getMimeType(url);
        openUrl(url, mimeType);
    }

    /**
     * Null or empty URLs after normalisation do nothing. Intents not marked internal pass
     * checkThirdPartyAllowed first, and any exception from that check or from starting the
     * activity is shown as an error.
     */
    public void openUrl(String url, String mimeType) {
        String normalUrl = UrlResolver.normalize(url);

        if (normalUrl != null && !normalUrl.isEmpty()) {
            Intent intent = null;
            boolean isInternal = false;
            if (mimeType != null) {
                // The MIME type is recomputed from the normalised URL; the passed type only
                // decides which branch is taken and whether it is an image.
                String useMimeType = DownloadAndDisplayActivity.getMimeType(normalUrl);
                if (getConnection().isThirdPartyAppsEnabled() && useMimeType != null) {
                    // HTML goes to the flavor's view intent, every other type to the document file
                    // activity; both count as external and are checked before starting.
                    if (useMimeType.startsWith("text/htm")) {
                        intent = FlavorProvider.getInstance().createViewIntent(getCurrentContext(), normalUrl);
                    } else {
                        intent = new Intent(getActivityProvider().getActivity(), DocumentFileActivity.openDocument());
                        intent.putExtra("DownloadAndDisplayActivity.doc_url", normalUrl);
                    }
                } else {
                    // With third-party apps off, only images are shown, inside the app; other
                    // types get a toast and no intent.
                    if (mimeType.startsWith("image")) {
                        intent = new Intent(getActivityProvider().getActivity(), DocumentImageActivity.openDocument());
                        intent.putExtra("DownloadAndDisplayActivity.doc_url", normalUrl);
                        isInternal = true;
                    } else {
                        AlertHelper.showToast("Unable to display URL: " + normalUrl);
                    }
                }
            } else {
                if (!normalUrl.toLowerCase().startsWith("http")) {
                    normalUrl = "http://" + normalUrl;
                }
                intent = FlavorProvider.getInstance().createViewIntent(getCurrentContext(), normalUrl);
                // A flavor-supplied viewer is internal; without one, a plain ACTION_VIEW intent is
                // used and must pass the third-party check.
                if (intent != null) {
                    isInternal = true;
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
                }
            }

            if (intent != null) {
                try {
                    if (!isInternal) {
                        getConnection().checkThirdPartyAllowed();
                    }
                    getActivityProvider().getActivity().startActivity(intent);
                } catch (Throwable ex) {
                    AlertHelper.showError(ex);
                }
            }
        }
    }

    @Override
    public DialogDefinition getDialogTemplate(String templateName) {
        return null;
    }

    @Override
    public LegacyListModel openDialog(DialogResponse response) {
        return new MenuController(response);
    }

    @Override
    public LegacyListModel openDialog(DialogResponse response, String virtualOid) {
        return new ActivityLauncherController(response, virtualOid);
    }

    @Override
    public LegacyListModel openDialog(DialogResponse response, String virtualOid, Object arg) {
        return new ActivityLauncherController(response, virtualOid, arg);
    }

    public LegacyListModel findDialogView(DialogResponse response) {
        return null;
    }

    /**
     * Runs the welcome dialog; failures are shown in an alert and printed rather than thrown.
     */
    public void onLogoTapped() {
        WelcomeController controller = new WelcomeController();
        try {
            ClientApplication.getInstance().runDialog(controller);
        } catch (Exception e) {
            AlertHelper.showError("Error", e);
            e.printStackTrace();
        }
    }

    @Override
    public void clearState() {
        AlertHelper.runWithProgress(new Runnable() {
            @Override
            public void run() {
                NoOpCallback callback = new NoOpCallback(LauncherImageController.TAG);
                LauncherImageController launcher = new LauncherImageController(callback);
                getConnection().setCurrentDialog(launcher);

                try {
                    getConnection().runDialog(launcher);
                } catch (Throwable e) {
                    launcher.handleError(e);
                }
            }
        }, "Logon", "Building page");
    }

    @Override
    public void resetNavigation() {
        if (redirecting) {
            try {
                getResponseHandler().showAlert("Unexpected error", "application closed (AndroidApplicationProvider.redirectToLogin)");
            } finally {
                startLoginActivity();
            }
        }

        redirecting = true;

        LogonController logonController = new LogonController();

        // The stack is cleared first so the logon dialog starts with no earlier pages beneath it.
        getConnection().clearNavigationStack();
        try {
            getConnection().runDialog(logonController);
        } catch (Throwable e) {
            e.printStackTrace();
            getResponseHandler().reportError(e);
            startLoginActivity();
        }
        redirecting = false;
    }

    /**
     * A set flag returns true. After markCacheCutoff, a flag cleared before the cutoff still reads
     * true: cleared at 1000, cutoff at 2000, gives true; cleared at 3000 gives false. A flag never
     * set or cleared reads false.
     */
    public boolean isFlagSet(String name) {

        // Identity comparison holds because setFlag only ever stores the Boolean.TRUE constant.
        boolean value = flags.get(name) == Boolean.TRUE;

        // If not set, it still counts as set when it was last cleared before the cache cutoff
        if (!value && cacheCutoff > 0) {
            Long lastCleared = removedTimes.get(name);
            value = (lastCleared != null && lastCleared < cacheCutoff);
        }

        return value;
    }

    /**
     * Setting a flag forgets its clear time; clearing stores the current time so isFlagSet can
     * compare it with a later cutoff.
     */
    public void setFlag(String name, boolean value) {
        if (value) {
            removedTimes.remove(name);
            flags.put(name, Boolean.TRUE);
        } else {
            flags.remove(name);
            removedTimes.put(name, System.currentTimeMillis());
        }
    }

    /**
     * Flags cleared before this moment read as set from now on; a later call moves the cutoff
     * forward.
     */
    public void markCacheCutoff() {
        cacheCutoff = System.currentTimeMillis();
    }

    @Override
    public void onStart(CallRecord info) {
    }

    @Override
    public void onEnd(CallRecord info) {
        float delta = info.getElapsedMillis() / 1000f;
        NumberFormat formatter = new DecimalFormat("0.00");
        String msg = info.getStartedAt().getTime() + "ms-" + info.getMethod() + " O:" + info.getRequestSize() + " I:" + info.getResponseSize() + "  " + formatter.format(delta) + "s";
        if (isCallLoggingEnabled()) {
            addRecentCall(info);
        }
        logger.log("callEnd", msg);
    }

    @Override
    public void onStatus(String contract) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        callLoggingEnabled = PreferencesStore.getInstance(getCurrentContext()).getDiagnostics();
    }

    /**
     * Add call to recent call history if call logging enabled
     */
    private void addRecentCall(CallRecord info) {
        // Same cap as recent errors: history never exceeds 100, the oldest entry being dropped
        // first.
        if (isCallLoggingEnabled()) {
            recentCalls.add(info);
            while (recentCalls.size() > 100) {
                recentCalls.remove(0);
            }
        }
    }

    /**
     * Serialises the default locale's country and language codes, ISO3 codes, display names and
     * variant into one JSON object string.
     */
    private String buildLocaleInfo() throws JSONException {
        Locale defaultLocale = Locale.getDefault();
        JSONObject locale = new JSONObject();
        locale.put("country", (Object) defaultLocale.getCountry());
        locale.put("countryISO3", (Object) defaultLocale.getISO3Country());
        locale.put("countryDisplay", (Object) defaultLocale.getDisplayCountry());
        locale.put("language", (Object) defaultLocale.getLanguage());
        locale.put("languageISO3", (Object) defaultLocale.getISO3Language());
        locale.put("languageDisplay", (Object) defaultLocale.getDisplayLanguage());
        locale.put("variant", (Object) defaultLocale.getVariant());
        return locale.toString();
    }

    /**
     * The token is fetched from Firebase only when none is stored, then saved, so later calls
     * reuse the stored value.
     */
    private String getDeviceToken(Context context) {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        String token = prefs.getLastDeviceId();

        // Only generate token if first time and save
        if (token == null) {
            Log.d("eldato", "Generating device ID token");
            token = FirebaseInstanceId.getInstance().getToken();
            Log.d("eldato", "  token generated");
            prefs.setLastDeviceId(token);
        }

        return token;
    }

    private Drawable getDrawableById(int id) {
        return getCurrentContext().getResources().getDrawable(id);
    }

    /**
     * Builds "Name:value" strings sent to the server: GPS support, platform and version, contract
     * version, display size and DPI, optional white label, form factor, device time and zone,
     * locale JSON, and for loggable flavors a device description and token.
     */
    private List<String> buildDeviceProperties(Context context) {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        List<String> deviceProperties = new ArrayList<>();
        String[] formFactorValues = context.getResources().getStringArray(R.array.logon_preference_form_factor_value);

        String deviceFormFactor = null;

        // Array entries 1 to 3 hold the small, medium and large values; since small means neither
        // of the others, one branch always matches.
        if (isSmallScreen(context)) {
            deviceFormFactor = formFactorValues[1];
        } else if (isMediumScreen(context)) {
            deviceFormFactor = formFactorValues[2];
        } else if (isLargeScreen(context)) {
            deviceFormFactor = formFactorValues[3];
        }


        // Check GPS exists.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        boolean gpsSupported = false;
        for (String provider : providers) {
            // "gps" is the name of the GPS location provider; any listed provider with that name
            // counts as support.
            if (provider.equals("gps")) {
                gpsSupported = true;
                break;
            }
        }

        deviceProperties.add("GPSSupported:" + gpsSupported);
        deviceProperties.add("Platform:android");
        deviceProperties.add("PlatformVersion:" + Build.VERSION.RELEASE);

        deviceProperties.add("ClientVersion:" + getServerContractVersion());

        //Get screen size and density in DPI levels
        Display display = getDisplay(context);
        deviceProperties.add("DisplayHeight:" + display.getHeight());
        deviceProperties.add("DisplayWidth:" + display.getWidth());
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        deviceProperties.add("DisplayDPI:" + densityDpi);

        String whitelabel = FlavorProvider.getInstance().getTenantId();
        if (whitelabel != null) {
            deviceProperties.add("WhiteLabel:" + whitelabel);
        }
        deviceProperties.add("FormFactor:" + deviceFormFactor);
        DateTime jodaTime = new DateTime();
        // DateTime prints as an ISO-8601 timestamp with its offset; the zone ID is sent
        // separately.
        deviceProperties.add("DeviceTime:" + jodaTime);
        deviceProperties.add("DeviceTimeZone:" + jodaTime.getZone().getID());
        // When the locale cannot be written as JSON the Locale entry is left out and the other
        // properties are still sent.
        try {
            deviceProperties.add("Locale:" + buildLocaleInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (FlavorProvider.getInstance().isLoggable()) {
            deviceProperties.add("DeviceDesc:" + prefs.getDeviceDesc());
            deviceProperties.add("DeviceID:" + getDeviceToken(context));
        }

        System.out.println("Device properties defined");

        return deviceProperties;
    }

    /**
     * Pair stored by setErrorInfo: first is where the error happened, second is its message.
     */
    public class ErrorInfo {
        public final String first;
        public final String second;

        public ErrorInfo(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }


}
