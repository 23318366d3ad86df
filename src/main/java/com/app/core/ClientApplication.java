/*
 * Holds the single application instance that drives a client session: it checks logon settings,
 * creates or closes the server session, reads tenant configuration and runs dialogs. connect
 * validates the settings and logs on. The session-creating calls pass their ServiceResult to
 * applySession, which records the workbench and then loads the tenant properties, the "key:value"
 * list behind the branding and configuration getters. Dialogs live in a NavigationState that holds
 * a table keyed by dialog id and a stack of ids whose top is the current dialog; runDialog pushes
 * and displays a dialog, and openWorkbench pops it and reshows the one below. clearSession
 * discards that state, and getState builds a fresh one on next use.
 */
package com.app.core;

import com.client.app.core.control.dialog.Dialog2;
import com.client.app.core.control.dialog.LegacyListModel;
import com.app.client.core.ui.ErrorInfo;
import org.json.JSONObject;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.util.ImageCacheManager;
import com.eldato.android.util.UrlBitmapCache;
import com.eldato.model.Challenge;
import com.eldato.model.ChallengeResponse;
import com.eldato.model.ComponentKey;
import com.eldato.model.DialogResponse;
import com.eldato.model.ErrorOrRedirect;
import com.eldato.model.JsonCall;
import com.eldato.model.LoginResult;
import com.eldato.model.LoginService;
import com.eldato.model.SessionResponse;
import com.eldato.model.PaneId;
import com.eldato.model.ProfileInfo;
import com.eldato.model.ServerException;
import com.eldato.model.ServiceResult;
import com.eldato.model.StringListResult;
import com.eldato.model.TenantResponse;
import com.eldato.model.SessionContext;
import com.eldato.model.WorkbenchMenuEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ClientApplication {

    /**
     * Set only by the constructor and cleared by clearInstance; getInstance throws while it is
     * null.
     */
    private static ClientApplication _instance;

    /**
     * When false, openWorkbench still unwinds the stack but neither reshows the previous dialog
     * nor clears the context state.
     */
    private boolean online = true;

    private ClientContext context;

    private Dialog2 currentDialog;

    /**
     * Tenant id last passed to refreshTenantId. It starts empty, so the first resolveTenantId call
     * with a non-empty tenant id performs the server lookup.
     */
    private String lastHostPath = "";

    /**
     * Cleared at the start of each connect call and set only by markLoginPending.
     */
    private boolean loginPending;

    /**
     * Device property names that loadProperties sends to the session; null means none are sent.
     */
    private List<String> propertyNames;

    /**
     * Tenant configuration as "key:value" strings, replaced on each loadProperties call; it is
     * null until then, so every lookup returns its default.
     */
    private List<String> tenantProperties;

    /**
     * Created lazily by getState and dropped by clearSession; read it only through getState, since
     * the field may be null.
     */
    private NavigationState state;

    private LoginSettings settings;

    private ErrorReporter errorHandler;

    /**
     * Passed to each request-service call here that creates a session or handles passwords.
     */
    private String clientId;

    /**
     * Tenant id as returned by the server lookup in refreshTenantId, which may differ from the one
     * in the settings.
     */
    private String tenantId;

    /**
     * Server version from the last applied session; isVersionAtLeast parses it as
     * major.minor.revision.
     */
    private String version;

    public enum ConfigScope {
        preference, session
    }

    /**
     * Must be called before another instance is constructed, because the constructor refuses to
     * replace an existing one.
     */
    public static void clearInstance() {
        _instance = null;
    }

    public static ClientApplication getInstance() {
        if (_instance == null) throw new RuntimeException("Application instance not set");
        return _instance;
    }

    public static boolean hasInstance() {
        return _instance != null;
    }

    /**
     * Produces "sessionHandle:handleValue", e.g. session "s1" and handle 7 give "s1:7";
     * findDialogByKey matches components on this form.
     */
    public static String keyOf(ComponentKey key) {
        return key.getSessionHandle().getSessionHandle() + ":" + key.getHandleValue();
    }

    public static String nameOf(PaneId paneId) {
        return paneId.getValue();
    }

    /**
     * Registers itself as the shared instance before storing anything, and throws if an instance
     * already exists.
     */
    public ClientApplication(ClientContext context, ErrorReporter errorHandler, String clientId) {
        if (_instance != null) throw new RuntimeException("Application instance already set");
        _instance = this;
        this.setContext(context);
        this.clientId = clientId;
        this.errorHandler = errorHandler;
    }

    /**
     * Throws when the tenant property useThirdPartyApps is present and not exactly "true"; when
     * the property is absent, third-party use is allowed.
     */
    public void checkThirdPartyAllowed() {
        if (!isThirdPartyAppsEnabled()) {
            String msg = "Your configuration prevents you from running third party applications, which are necessary to perform this action.";
            throw new RuntimeException(msg);
        }
    }

    public ClientContext getContext() {
        return context;
    }

    private void setVersion(String _version) {
        this.version = _version;
    }

    public String getVersion() {
        return this.version;
    }


    /**
     * Returns null for null, blank or unparsable branding; a JSONException is only printed.
     * Line breaks are stripped and each backslash doubled, so a\b becomes a\\b before wrapping.
     */
    public JSONObject loadLauncherBranding(String key, ConfigScope scope) {
        JSONObject response = null;
        try {
            String branding = readBrandingValue(key, scope);
            if (branding != null && branding.trim().length() != 0) {
                //Format the branding data
                branding = branding.replaceAll("\\r\\n", "").replace("\\", "\\\\");
                response = new JSONObject(branding);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * For session scope the key is ignored and the value comes from the tenant property
     * brandingLauncherJSON, so it is null before tenant properties are loaded. Preference scope
     * reads the stored JSON for the key.
     */
    public String readBrandingValue(String key, ConfigScope scope) {
        String branding;
        if (scope == ConfigScope.session) {
            //For session level branding, look for it in the tenant properties
            branding = lookupProperty("brandingLauncherJSON", null);
        } else {
            //For preference level branding, look for it in preferences
            final PreferencesStore store = PreferencesStore.getInstance(AndroidApplicationProvider.getInstance().getCurrentContext());
            branding = store.getBrandingLauncherJson(key);
        }
        return branding;
    }


    /**
     * Formats like loadLauncherBranding. On a JSONException null is returned at once and the
     * alert is shown from a new thread after a five second pause; an interrupted sleep still shows
     * it.
     */
    public JSONObject loadBranding(String key, ConfigScope scope) {
        JSONObject response = null;
        String branding = readLoginBranding(key, scope);
        if (branding != null) {
            try {
                if (branding.trim().length() != 0) {
                    //Format the branding data
                    branding = branding.replaceAll("\\r\\n", "").replace("\\", "\\\\");
                    response = new JSONObject(branding);
                }
            } catch (final JSONException e) {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e1) {
                        }
                        AlertHelper.showError("Branding Error", e);
                    }
                };
                new Thread(r).start();
            }
        }
        return response;
    }

    /**
     * Same lookup as readBrandingValue, but it uses the tenant property brandingLoginJSON and the
     * stored login JSON.
     */
    public String readLoginBranding(String key, ConfigScope scope) {
        String branding;
        if (scope == ConfigScope.session) {
            //For session level branding, look for it in the tenant properties
            branding = lookupProperty("brandingLoginJSON", null);
        } else {
            //For preference level branding, look for it in preferences
            final PreferencesStore store = PreferencesStore.getInstance(AndroidApplicationProvider.getInstance().getCurrentContext());
            branding = store.getBrandingLoginJson(key);
        }
        return branding;
    }

    /**
     * The session id is kept in the navigation state, so clearSession discards it along with the
     * rest of that state.
     */
    public String getStateKey() {
        return getState().getSessionId();
    }

    private void setStateKey(String stateKey) {
        getState().setSessionId(stateKey);
    }

    public List<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(List<String> names) {
        propertyNames = names;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    private void setContext(ClientContext context) {
        this.context = context;
    }

    public LegacyListModel findDialog(ComponentKey dialogKey) {
        return findDialogByKey(keyOf(dialogKey));
    }

    /**
     * Scans the stored dialogs in no set order and returns the first list model whose findDialog
     * locates this key. Other dialog types are skipped, and null means no match.
     */
    public LegacyListModel findDialogByKey(String key) {
        for (Dialog2 dialog2 : getState().getDialogs()) {
            if (dialog2 instanceof LegacyListModel) {
                if (((LegacyListModel) dialog2).findDialog(key) != null)
                    return (LegacyListModel) dialog2;
            }
        }
        return null;
    }

    public Dialog2 getCurrentDialog() {
        return currentDialog;
    }

    public void setCurrentDialog(Dialog2 dialog) {
        this.currentDialog = dialog;
    }

    public void setSettings(LoginSettings settings) {
        this.settings = settings;
    }


    public Dialog2 getDialog(String dialogKey) {
        return getState().getDialog(dialogKey);
    }


    public SessionContext getCurrentWorkbench() {
        return getState().getWorkbench();
    }

    private void setCurrentWorkbench(SessionContext currentWorkbench) {
        getState().setWorkbench(currentWorkbench);
    }

    public String getWorkbenchUrl() {
        return getState().getWebUrl();
    }

    public String getHostUrl() {
        return getState().getHostUrl();
    }

    public String getPendingDialogId() {
        return getState().getPendingDialogId();
    }

    private void setPendingDialogId(String pendingDialogId) {
        getState().setPendingDialogId(pendingDialogId);
    }

    public void reloadDialogs() {
        for (Dialog2 dialog : getState().getDialogs()) {
            dialog.reload();
        }
    }

    /**
     * Empties only the id stack; the dialogs stay in the table, so getDialog still finds them.
     */
    public void clearNavigationStack() {
        getState().clearDialogStack();
    }

    /**
     * Closes the dialog with this id and falls back to the one below it. The id is removed from
     * the table, but the stack is popped at its top, so the dialog is expected to be the current
     * one. If the stack is already empty, the whole session state is discarded and navigation is
     * reset.
     */
    public void openWorkbench(String dialogKey) {
        NavigationState data = getState();
        removeDialogKey(dialogKey);
        if (!data.getDialogStack().isEmpty()) {
            data.popDialog();
        } else {
            clearSession();
            getContext().resetNavigation();
        }
        // After clearSession the local data still refers to the old state, whose stack is now
        // empty, so that path ends in clearState.
        if (isOnline()) {
            if (data.getDialogStack().isEmpty()) {
                getContext().clearState();
            } else {
                String id = data.peekDialog();
                Dialog2 previousDialog = getDialog(id);
                // A failure while reshowing the previous dialog is reported rather than thrown, so
                // the exception that runDialog rethrows is the one that reaches its caller.
                try {
                    runDialog(previousDialog);
                } catch (Throwable t) {
                    getErrorHandler().reportError(t);
                }
            }
        }
    }

    /**
     * Creates a limited-access session for the web URL taken from connect's redirection, then
     * applies it; a result without a session handle leaves the state unchanged.
     */
    public ServiceResult loginLimited() throws ClientException, JSONException, IOException {
        String url = getWorkbenchUrl();
        ServiceResult result = ServiceLocator.getInstance().getRequestService().createSessionWithPassword(getHostUrl(), "LIMITED_ACCESS", url, null, clientId);
        applySession(result);
        return result;
    }

    /**
     * Same flow as loginLimited, but the session is created while changing the password with the
     * given token.
     */
    public ServiceResult loginWithLimitedAccess(String tenantId, String userId, String deviceId, String token) throws ClientException, JSONException, IOException {
        ServiceResult result = ServiceLocator.getInstance().getRequestService().changePasswordAndCreateSession(getHostUrl(), "LIMITED_ACCESS", tenantId, userId, deviceId, token, clientId);
        applySession(result);
        return result;
    }

    /**
     * Same flow as loginLimited, but the session is created through the challenge call with the
     * given token.
     */
    public ServiceResult authenticateLimited(String tenantId, String userId, String deviceId, String token) throws ClientException, JSONException, IOException {
        ServiceResult result = ServiceLocator.getInstance().getRequestService().createSessionWithChallenge(getHostUrl(), "LIMITED_ACCESS", tenantId, userId, deviceId, token, clientId);
        applySession(result);
        return result;
    }

    /**
     * Runs against the current workbench, which an applied session must already have set.
     */
    public ChallengeResponse invokeService(String action, String method, List<Challenge> params) throws JSONException, IOException {
        return ServiceLocator.getInstance().getRequestService().changePasswordWithChallenge(getCurrentWorkbench(), action, method, params, clientId);
    }

    /**
     * The service argument goes to loadServerInfo as a tenant id. That call sets the host URL that
     * the request below reads, so the order of the two calls matters.
     */
    public ChallengeResponse invokeLimitedService(String service, String method, List<Challenge> params) throws ClientException, JSONException, IOException {
        loadServerInfo(service);
        return ServiceLocator.getInstance().getRequestService().forgotPassword(getHostUrl(), "LIMITED_ACCESS", service, method, params, clientId);
    }

    /**
     * The error info is not used; only the server error is passed on, with the title "Error".
     */
    public void showError(final ServerException msg, ErrorInfo errorInfo) {
        getErrorHandler().showMessage("Error", msg);
    }

    /**
     * A message longer than five characters gives one line. A shorter one gives the message plus
     * toString(), so "oops" from a RuntimeException gives "oops" and "java.lang.RuntimeException:
     * oops". A null message gives toString() alone.
     */
    @Deprecated
    public String[] toMessageLines(Throwable t) {
        String[] lines = null;
        if (t.getMessage() != null) {
            if (t.getMessage().length() > 5) {
                lines = new String[1];
                lines[0] = t.getMessage();

            } else {
                lines = new String[2];
                lines[0] = t.getMessage();
                lines[1] = t.toString();
            }
        }
        if (lines == null) {
            lines = new String[1];
            lines[0] = t.toString();
        }
        return lines;
    }

    /**
     * Compares major, then minor, then revision of the server version, using only the first three
     * parts. For example, "2.5.1" against (2, 4, 9) is true at the minor step. A version with
     * fewer than three parts gives false, and a non-numeric part throws NumberFormatException.
     */
    public boolean isVersionAtLeast(int major, int minor, int revision) {
        String[] version = getVersion().split("\\.");
        if (version.length >= 3) {
            int clientMajor = Integer.valueOf(version[0]);
            int clientMinor = Integer.valueOf(version[1]);
            int clientRevision = Integer.valueOf(version[2]);

            if (clientMajor > major) {
                return true;
            } else if (clientMajor == major) {
                if (clientMinor > minor) {
                    return true;
                } else if (clientMinor == minor) {
                    return (clientRevision >= revision);
                }
            }
        }
        return false;
    }

    /**
     * Records the dialog as current and stores it, without opening or displaying it as runDialog
     * does.
     */
    public void openDialog(Dialog2 dialog) {
        pushDialogKey(dialog.getDialogId());
        storeDialog(dialog.getDialogId(), dialog);
    }

    /**
     * Returns null without running anything for a no-op redirection, or for a web URL, which is
     * handed to the platform to open. Otherwise a QUERY response builds its dialog through
     * createDialog and an EDITOR response through openDialog. Any other type, or a null dialog
     * from the context, throws RuntimeException. The chosen dialog is run before it is returned.
     */
    public LegacyListModel openDialogFor(DialogResponse dialogResponse) throws ClientException, JSONException, IOException {
        LegacyListModel dialog = null;
        boolean external = false;
        if (!dialogResponse.isNoopRedirection()) {
            if (dialogResponse.getWebUrl() != null) {
                AndroidApplicationProvider.getInstance().openWorkbench(dialogResponse.getWebUrl());
                external = true;
            } else {
                if (dialogResponse.getDialogType().equals("QUERY")) {
                    dialog = getContext().createDialog(dialogResponse);
                } else if (dialogResponse.getDialogType().equals("EDITOR")) {
                    dialog = getContext().openDialog(dialogResponse);
                }
            }
        }
        if (!external && !dialogResponse.isNoopRedirection()) {
            if (dialog != null) {
                runDialog(dialog);
            } else {
                throw new RuntimeException("Unknown dialog type: " + dialogResponse.getDialogType());
            }
        }
        return dialog;
    }

    /**
     * An unopened dialog is pushed and stored before open() so that openWorkbench can unwind it if
     * open or display fails. Either failure unwinds the stack before the exception leaves this
     * method.
     */
    public void runDialog(Dialog2 dialog) throws ClientException, JSONException, IOException {
        if (!dialog.isOpened()) {
            pushDialogKey(dialog.getDialogId());
            storeDialog(dialog.getDialogId(), dialog);
            try {
                dialog.open();
            } catch (Exception e) {
                openWorkbench(dialog.getDialogId());
                throw e;
            }
        }
        try {
            dialog.display();
        } catch (Exception e) {
            openWorkbench(dialog.getDialogId());
            ClientException ce = null;
            String stackTrace = "null";

            if (e.getStackTrace() != null) {
                stackTrace = Arrays.toString(e.getStackTrace());
            }
            // Uses the message alone when it is non-empty. Otherwise it uses toString(), ":" and
            // the message, so a null message from an IOException gives "java.io.IOException:null".
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                ce = new ClientException(e.getMessage(), stackTrace);
            } else {
                ce = new ClientException(e.toString() + ":" + e.getMessage(), stackTrace);
            }
            throw ce;
        }
    }

    /**
     * Checks host path, tenant id, user id and password in that order, and throws ClientException
     * for the first one that is blank after trimming. The tenant sent is the one from
     * resolveTenantId, which may contact the server. A redirection in the result replaces the host
     * and web URLs that the limited-access calls use.
     */
    public LoginResult connect(String clientType) throws ClientException, JSONException, IOException {
        this.loginPending = false;
        LoginResult loginResult = null;

        if (settings.getHostPath().trim().length() == 0) {
            String msg = "The Host Path specified in the preferences is blank.";
            throw new ClientException(msg);
        }

        if (settings.getTenantId().trim().length() == 0) {
            String msg = "The Tenant ID specified in the preferences is blank.";
            throw new ClientException(msg);
        }

        if (settings.getUserId().trim().length() == 0) {
            String msg = "The User ID may not be blank.";
            throw new ClientException(msg);
        }

        if (settings.getPassword().trim().length() == 0) {
            String msg = "The Password may not be blank.";
            throw new ClientException(msg);
        }

        loginResult = ServiceLocator.getInstance().getServerService().login(
                settings.getHostPath(),
                clientType, resolveTenantId(),
                settings.getUserId(),
                settings.getPassword(),
                AndroidApplicationProvider.getInstance().getServerContractVersion());

        if (loginResult.getServerRedirection() != null) {
            getState().setUrls(loginResult.getServerRedirection());
        }
        return loginResult;
    }

    /**
     * The workbench is cleared only after deleteSession returns, so a failed call leaves it set.
     */
    public SessionResponse closeSession() throws JSONException, IOException {
        SessionResponse result = ServiceLocator.getInstance().getRequestService().deleteSession(getCurrentWorkbench());
        setCurrentWorkbench(null);
        return result;
    }

    public ErrorReporter getErrorHandler() {
        return errorHandler;
    }

    public boolean canUseThirdPartyApps() {
        return isThirdPartyAppsEnabled();
    }

    public boolean isSavePasswordEnabled() {
        return lookupBoolean("savePassword", true);
    }

    public String getCurrencySymbol() {
        return lookupProperty("currencySymbol", null);
    }

    public boolean isThirdPartyBlocked() {
        return !isThirdPartyAppsEnabled();
    }

    /**
     * Defaults to 60 when the property is absent; a non-numeric value throws
     * NumberFormatException.
     */
    public Integer getClientTimeoutMinutes() {
        return lookupInteger("clientTimeoutMinutes", 60);
    }

    public String getCrittercismId() {
        return lookupProperty("crittercismIdAndroid", null);
    }

    /**
     * When the tenant has no GMLAssetsURL, falls back to a fixed asset host followed by the tenant
     * id and "/gml/".
     */
    public String getGmlAssetsUrl() {
        String gmlAssetsUrl = lookupProperty("GMLAssetsURL", null);
        if (gmlAssetsUrl == null) {
            gmlAssetsUrl = "http://res.assets.example/" + getTenantId() + "/gml/";
        }
        return gmlAssetsUrl;
    }

    public String getImageServiceUrl() {
        return lookupProperty("imageServiceURL", null);
    }

    public boolean isThirdPartyAppsEnabled() {
        return lookupBoolean("useThirdPartyApps", true);
    }

    public boolean isJailbreakForbidden() {
        return lookupBoolean("forbidJailbrokenDevices", false);
    }

    public String getGmlDefaults() {
        return lookupProperty("GMLDefaults", null);
    }


    /**
     * Splits each entry at its first colon, so "GMLDefaults:a:b" yields "a:b". Entries with no
     * colon or an empty key never match, the first match wins, and with no properties loaded the
     * default is returned.
     */
    private String lookupProperty(String key, String defaultValue) {
        String value = defaultValue;
        if (getTenantProperties() != null) {
            boolean found = false;
            Iterator<String> iter = getTenantProperties().iterator();
            while (iter.hasNext() && !found) {
                String property = iter.next();
                int idx = property.indexOf(':');
                if ((idx > 0) && (idx < property.length())
                        && property.substring(0, idx).equals(key)) {
                    value = property.substring(idx + 1, property.length());
                    found = true;
                }
            }
        }
        return value;
    }

    /**
     * Only the exact text "true" gives true, so "TRUE" or "yes" give false; the default applies
     * only when the key is absent.
     */
    private Boolean lookupBoolean(String key, Boolean defaultValue) {
        Boolean result = defaultValue;
        String value = lookupProperty(key, null);
        if (value != null) {
            result = Boolean.valueOf(value.equals("true"));
        }
        return result;
    }

    private Integer lookupInteger(String key, Integer defaultValue) {
        Integer result = defaultValue;
        String value = lookupProperty(key, null);
        if (value != null) {
            result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * Asks the server for the launch action's redirect, lets the current dialog check the
     * response, opens the target and marks its dialog unchanged. A current dialog must be set
     * before this is called.
     */
    public void openDialogFromRequest(WorkbenchMenuEntry action) throws ClientException, JSONException, IOException {
        ErrorOrRedirect redirect = ServiceLocator.getInstance().getFormService().performLaunchAction(getCurrentWorkbench(), action.getWorkbenchId(), action.getId());
        getCurrentDialog().checkResponse(redirect);
        LegacyListModel target = openDialogFor(redirect.getRedirection());
        if (target != null) target.getDialog().setChanged(false);
    }

    /**
     * Same as openDialogFromRequest, except that the given dialog checks the response and the
     * opened dialog's changed flag is left as it is.
     */
    public void loadDialogInto(Dialog2 dialog, WorkbenchMenuEntry action) throws ClientException, JSONException, IOException {
        ErrorOrRedirect redirect = ServiceLocator.getInstance().getFormService().performLaunchAction(getCurrentWorkbench(), action.getWorkbenchId(), action.getId());
        dialog.checkResponse(redirect);
        openDialogFor(redirect.getRedirection());
    }


    /**
     * Requires settings to have been set; the new values are used by the next connect.
     */
    public void setCredentials(String userId, String password) {
        settings.setUserId(userId);
        settings.setPassword(password);
    }

    public String getTenantId() {
        return settings == null ? null : settings.getTenantId();
    }

    public String getUserId() {
        return settings == null ? null : settings.getUserId();
    }

    /**
     * Refreshes only when the tenant id in the settings differs from the one last resolved, so
     * repeated connects reuse the earlier server lookup.
     */
    public String resolveTenantId() throws JSONException, IOException {
        if (!lastHostPath.equals(getTenantId())) {
            lastHostPath = getTenantId();
            refreshTenantId();
        }
        return tenantId;
    }

    /**
     * Clears the images cached while signed on: the bitmaps kept by URL and the image files on
     * disk. The session is left as it is.
     */
    public void clearCaches() {
        UrlBitmapCache.clear();
        ImageCacheManager.getInstance().clear();
    }

    /**
     * reset clears the dialogs and URLs but not the session id. Dropping the instance discards the
     * session id as well, and getState creates an empty state on next use.
     */
    public void clearSession() {
        getState().reset();
        this.state = null;
    }

    /**
     * Does nothing when the result has no session handle. The workbench is stored first because
     * loadProperties sends its requests against it. The user name, server version and
     * change-password message go into the pending dialog id, the version and the session id.
     */
    public void applySession(ServiceResult result) throws ClientException, JSONException, IOException {
        if (result.getSessionHandle() != null) {
            setCurrentWorkbench(result.getSessionHandle());
            setPendingDialogId(result.getUserName());
            setVersion(result.getServerVersion());
            setStateKey(result.getChangePasswordMessage());
            loadProperties();
        }
    }

    /**
     * Uses the trimmed host path; the returned tenant assignment becomes the host URL for later
     * limited-access calls.
     */
    public void loadServerInfo(String tenantId) throws ClientException, JSONException, IOException {
        if (settings.getHostPath().trim().length() == 0) {
            String msg = "The Host Path specified in the preferences is blank.";
            throw new ClientException(msg);
        }
        TenantResponse sai = LoginService.getInstance().resolveTenantAssignment(settings.getHostPath().trim(), tenantId);
        getState().setHostUrl(sai.getTenantAssignment());
    }

    public boolean isLoginPending() {
        return this.loginPending;
    }

    public void markLoginPending() {
        this.loginPending = true;
    }

    private void storeDialog(String key, Dialog2 dialog) {
        getState().putDialog(key, dialog);
    }

    /**
     * Builds the lookup path from the host path, a slash if one is missing, the tenant id and
     * "/soi-json", so host "h" and tenant "t" give "h/t/soi-json". A "tenantId" in the reply
     * replaces the configured one; otherwise the configured one is kept.
     */
    private void refreshTenantId() throws JSONException, IOException {
        tenantId = this.settings.getTenantId();
        String hostPath = this.settings.getHostPath();
        if (!hostPath.endsWith("/")) {
            hostPath += "/";
        }
        hostPath += tenantId + "/soi-json";
        JsonCall service = new JsonCall(hostPath);
        JSONObject result = service.performRaw();
        if (result.has("tenantId")) {
            tenantId = result.getString("tenantId");
        }
    }

    /**
     * Sends the device properties to the open session at once (a new device token); without a
     * session the next logon sends them.
     */
    public void sendPropertyNames() throws ClientException, JSONException, IOException {
        if (getCurrentWorkbench() != null) {
            loadProperties();
        }
    }

    /**
     * Requires a current workbench. Sends the device property names when they are set, then
     * fetches the tenant properties and replaces the stored list with them.
     */
    private void loadProperties() throws ClientException, JSONException, IOException {
        List<String> names = getPropertyNames();
        if (names != null) {
            SessionResponse result = ServiceLocator.getInstance().getRequestService().setSessionListProperty(getCurrentWorkbench(), "com.eldato.session.property.DeviceProperties", names);
            if (result.hasException()) {
                ClientException.fromResponse(result.getException());
            }
        }
        StringListResult result = ServiceLocator.getInstance().getRequestService().getSessionListProperty(getCurrentWorkbench(), "com.eldato.session.property.TenantProperties");
        if (result.hasException()) {
            ClientException.fromResponse(result.getException());
        }
        setTenantProperties(result.getStringList());
    }

    /**
     * Synchronized so that two threads cannot each create a state; the field stays null after
     * clearSession until the next call here.
     */
    private synchronized NavigationState getState() {
        if (state == null) state = new NavigationState();
        return state;
    }

    private void pushDialogKey(String key) {
        getState().pushDialog(key);
    }

    private void removeDialogKey(String key) {
        getState().removeDialog(key);
    }

    private List<String> getTenantProperties() {
        return tenantProperties;
    }

    private void setTenantProperties(List<String> properties) {
        tenantProperties = properties;
    }

    /**
     * Per-session navigation data. The stack holds dialog ids with the current one on top, and the
     * table maps ids to dialogs. The two are updated separately, so an id can be in one and not
     * the other.
     */
    private static class NavigationState {

        private String sessionId;
        private String hostUrl;
        private Hashtable<String, Dialog2> dialogs = new Hashtable<String, Dialog2>();
        private Stack dialogStack = new Stack();
        private SessionContext workbench;
        private String webUrl;
        private String pendingDialogId;

        private synchronized void putDialog(String key, Dialog2 value) {
            dialogs.put(key, value);
        }

        private void clearDialogStack() {
            getDialogStack().removeAllElements();
        }

        /**
         * Copies the values while holding the lock, so callers iterate an array rather than the
         * live table; the order follows the table's enumeration.
         */
        private synchronized Dialog2[] getDialogs() {
            Enumeration<Dialog2> e = dialogs.elements();
            int i = 0;
            Dialog2[] result = new Dialog2[dialogs.size()];
            while (e.hasMoreElements()) {
                result[i++] = e.nextElement();
            }
            return result;
        }

        private Stack getDialogStack() {
            return dialogStack;
        }

        private synchronized void reset() {
            clearDialogStack();
            webUrl = null;
            dialogs.clear();
            hostUrl = null;
            workbench = null;
            pendingDialogId = null;
        }

        private String getSessionId() {
            return sessionId;
        }

        private void setSessionId(String theStateKey) {
            sessionId = theStateKey;
        }

        private String getHostUrl() {
            return hostUrl;
        }

        private void setHostUrl(String theServicePath) {
            hostUrl = theServicePath;
        }

        private synchronized Dialog2 getDialog(String key) {
            return (Dialog2) dialogs.get(key);
        }

        private synchronized void removeDialog(String key) {
            dialogs.remove(key);
        }

        /**
         * Truncates the server path at the first "/html", so "host/app/html/start" becomes
         * "host/app". urls must not be null, because the profile token is read from it either way.
         */
        private void setUrls(ProfileInfo urls) {
            String host = urls != null ? urls.getServerPath() : null;
            if (host != null) {
                int idx = host.indexOf("/html");
                if (idx > -1) {
                    host = host.substring(0, idx);
                }
            }
            hostUrl = host;
            webUrl = urls.getProfileToken();
        }

        private SessionContext getWorkbench() {
            return workbench;
        }

        private void setWorkbench(SessionContext theWorkbench) {
            workbench = theWorkbench;
        }

        private String getWebUrl() {
            return webUrl;
        }

        private String getPendingDialogId() {
            return pendingDialogId;
        }

        private void setPendingDialogId(String theId) {
            pendingDialogId = theId;
        }

        private String peekDialog() {
            return (String) getDialogStack().peek();
        }

        /**
         * Throws EmptyStackException on an empty stack; openWorkbench checks for this before
         * popping.
         */
        private String popDialog() {
            return (String) getDialogStack().pop();
        }

        private void pushDialog(String key) {
            getDialogStack().push(key);
        }

    }
}
