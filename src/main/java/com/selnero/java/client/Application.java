/*
 * Holds the client's single application object, which ties together login, session creation, view
 * navigation and tenant configuration. Login checks the stored host access definition and calls
 * the login service; it then records the server path and profile token from any redirection. A
 * create-session call uses those values, and registerSession stores the session handle, user and
 * server version before it swaps device and tenant property lists with the server. View
 * controllers live in a per-session table keyed by handle, alongside a navigation stack of
 * handles: openView pushes and registers new controllers, and close removes and pops them, then
 * reopens the one beneath or falls back to the home page or login. Tenant properties arrive as
 * "name:value" strings and back the getTP accessors and the session branding lookups.
 */
package com.selnero.java.client;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AndroidHelper;
import com.eldato.android.EldatoPreferences;
import com.eldato.soi.v02.connector.json.WSCreateSessionResult;
import com.eldato.soi.v02.connector.json.WSDialogHandle;
import com.eldato.soi.v02.connector.json.WSException;
import com.eldato.soi.v02.connector.json.WSGetSessionListPropertyResult;
import com.eldato.soi.v02.connector.json.WSLoginResult;
import com.eldato.soi.v02.connector.json.WSPaneId;
import com.eldato.soi.v02.connector.json.WSRedirection;
import com.eldato.soi.v02.connector.json.WSRedirectionResult;
import com.eldato.soi.v02.connector.json.WSServerRedirection;
import com.eldato.soi.v02.connector.json.WSSessionHandle;
import com.eldato.soi.v02.connector.json.WSUserMessage;
import com.eldato.soi.v02.connector.json.WSVoidResult;
import com.eldato.soi.v02.connector.json.WSWorkbenchLaunchAction;
import com.selnero.java.client.controller.view.AbstractDialogViewController;
import com.selnero.java.client.controller.view.AbstractViewController;
import com.selnero.java.client.view.AbstractView;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * At most one instance may be registered at a time: the constructor stores itself in fInstance,
 * and destroy must run before another can be constructed.
 */
public class Application {
    
    /**
     * Set by the constructor and cleared by destroy; getInstance throws while it is null.
     */
    private static Application fInstance = null;
       
    /**
     * When true, close reopens the controller beneath the one closed, or the home page; when
     * false, close only removes and pops.
     */
    private boolean fExplicitNavigation = true;
    private ApplicationProvider fApplicationProvider;
    /**
     * Set only by registerSession from the server's reported version; isServerVersionAtLeast
     * parses it.
     */
    private String fApplicationServerVersion;
    /**
     * Sent to the server as a list property during exchangeProperties, and only when non-null.
     */
    private List<String> fDeviceProperties;
    private AbstractViewController fHomePageController;
    /**
     * Supplies host path, tenant, user and password to login; setLoginCredentials writes into it,
     * so setHostAccessDefinition must run first.
     */
    private HostAccessDefinition fLoginServerInfo;
    /**
     * Created lazily by getSessionDetails and nulled by releaseSession, so the next access starts
     * from an empty session.
     */
    private SessionDetails fSessionDetails;
    /**
     * Reset to false at each login and set only by setSessionExpired.
     */
    private boolean fSessionExpired;
    /**
     * Null until exchangeProperties runs; while null, every tenant property lookup returns its
     * default.
     */
    private List<String> fTenantProperties;
    private MobileDisplay fDisplayImpl;
    
    public Application(ApplicationProvider pApplicationProvider, MobileDisplay pDisplayImpl) {
        // A second construction without destroy throws instead of replacing the registered
        // instance.
        if (Application.fInstance != null) {
            throw new RuntimeException("Application instance already set");
        }
        Application.fInstance = this;      
        this.setSessionProvider(pApplicationProvider);
        fDisplayImpl = pDisplayImpl;
    }
    
    /**
     * Only clears the registration so a new Application can be built; session details are not
     * released here.
     */
    public static final void destroy() {
        Application.fInstance = null;
    }

    public static final Application getInstance() {
        if (Application.fInstance == null) {
            throw new RuntimeException("Application instance not set");
        } 
        return Application.fInstance;
    }
    
    public static final boolean hasInstance() {
        return ((Application.fInstance) != null) ? true : false;
    }
    
       
    /**
     * Builds the key used to find a dialog's controller, session handle value then dialog handle
     * value, e.g. "S1" and "D7" give "S1:D7".
     */
    public static final String toString(final WSDialogHandle pDialogHandle) {
        return pDialogHandle.getSessionHandle().getValue() + ":" + pDialogHandle.getHandleValue();
    }
    
    public static final String toString(final WSPaneId pPaneId) {
        return pPaneId.getValue();
    }
    
    /**
     * With no tenant properties this passes, because useThirdPartyApps defaults to true; it throws
     * only when that property is present and not exactly "true".
     */
    public void assertUseThirdPartyApps() {
        if (!getTPUseThirdPartyApps()) {
            throw new RuntimeException("Your configuration prevents you from running third party applications, which are necessary to perform this action.");
        }
    }
    
    public ApplicationProvider getApplicationProvider() {
        return fApplicationProvider;
    }
    
    private void setApplicationServerVersion(String pVersion) {
        fApplicationServerVersion = pVersion;
    }
    
    public String getApplicationServerVersion() {
        return fApplicationServerVersion;
    }
    
    /**
     * preference reads branding stored on the device for a tenant id; session reads the current
     * session's tenant properties.
     */
    public static enum BrandingSource {preference, session};
    
    
    
    /**
     * Returns null when there is no string, when it is blank, or when parsing fails; a parse
     * failure only prints its stack trace.
     */
    public JSONObject getBrandingLauncherJSON(final String pTenantId, final BrandingSource pSource) {
        JSONObject wAnswer = null;
        String wJSONString = getBrandingLauncherJSONString(pTenantId, pSource);
        if (wJSONString != null) {            
            try {
                // A whitespace-only string leaves the answer null without attempting a parse.
                if (wJSONString.trim().length() == 0) {
                    
                } else {
                    // escape out line feeds and carriage returns; should really loop on space, tab and carriage return characters
                    String wEscaped = wJSONString.replaceAll("\\r\\n", "");
                    
                    // if there are escape characters remaining (as in \t or \r) the JSON parsing will fail; they will have been converted in the JSON editor to just t or r
                    wEscaped = wEscaped.replace("\\", "\\\\");
                    
                    
                    // Only CR LF pairs are removed, so a lone LF or CR stays. After the backslash
                    // doubling, text holding a literal backslash followed by t reaches the parser
                    // as two backslashes and t, which parses to backslash-t text rather than a
                    // tab.
                    wAnswer = new JSONObject(wEscaped);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wAnswer;
    }
    
    /**
     * For the session source the tenant id argument is ignored and the value is the
     * brandingLauncherJSON tenant property; for preferences it is read through the Android
     * context.
     */
    public String getBrandingLauncherJSONString(final String pTenantId, final BrandingSource pSource) {
        String wAnswer;
        
        if (pSource == BrandingSource.session) {
            wAnswer = this.getTenantProperty("brandingLauncherJSON", null);
        } else {
            EldatoPreferences wCP = EldatoPreferences.getInstance(AndroidApplicationProvider.getInstance().getContext());
            wAnswer = wCP.getBrandingLauncherJSONString(pTenantId);
        }

        return wAnswer;
    }
    
    /**
     * Gives the "version" field, or "" when the JSON is missing, unparseable or has no such field.
     */
    public String getBrandingLauncherVersion(final String pTenantId, final BrandingSource pSource) {
        String wVersion = "";
        JSONObject wJSON = getBrandingLauncherJSON(pTenantId, pSource);
        if (wJSON != null) {
            wVersion = wJSON.optString("version", "");
        }
        return wVersion;
    }
    

    
    /**
     * Parses the same way as getBrandingLauncherJSON, but a parse failure is shown to the user
     * from a background thread while null is returned at once.
     */
    public JSONObject getBrandingLoginJSON(final String pTenantId, final BrandingSource pSource) {
        JSONObject wAnswer = null;
        String wJSONString = getBrandingLoginJSONString(pTenantId, pSource);
        if (wJSONString != null) {            
            try {
                if (wJSONString.trim().length() == 0) {
                    
                } else {
                    // escape out line feeds and carriage returns; should really loop on space, tab and carriage return characters
                    String wEscaped = wJSONString.replaceAll("\\r\\n", "");
                    
                    // if there are escape characters remaining (as in \t or \r) the JSON parsing will fail; they will have been converted in the JSON editor to just t or r
                    wEscaped = wEscaped.replace("\\", "\\\\");
                    
                    wAnswer = new JSONObject(wEscaped);
                }
            } catch (JSONException e) {
                              
                // The runnable sleeps five seconds and ignores any interruption before it shows
                // the error.
                Runnable wR = new Runnable() {
                
                    @Override
                    public void run() {
                        
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e1) {
                            
                        }
                        
                        AndroidHelper.displayError("Branding Error", e);
                    }
                }; 
                
                // Running on a new thread keeps the five-second wait off the caller's thread.
                new Thread(wR).start();
                
            }
        }
        return wAnswer;
    }
    
    /**
     * As with the launcher string, the tenant id matters only for the preference source; the
     * session source reads brandingLoginJSON.
     */
    public String getBrandingLoginJSONString(final String pTenantId, final BrandingSource pSource) {
        String wAnswer;
        
        if (pSource == BrandingSource.session) {
            wAnswer = this.getTenantProperty("brandingLoginJSON", null);
        } else {
            EldatoPreferences wCP = EldatoPreferences.getInstance(AndroidApplicationProvider.getInstance().getContext());
            wAnswer = wCP.getBrandingLoginJSONString(pTenantId);
        }

        return wAnswer;
    } 
    
    /**
     * Same fallbacks as getBrandingLauncherVersion, but a parse failure here also triggers the
     * delayed error display.
     */
    public String getBrandingLoginVersion(final String pTenantId, final BrandingSource pSource) {
        String wVersion = "";
        JSONObject wJSON = getBrandingLoginJSON(pTenantId, pSource);
        if (wJSON != null) {
            wVersion = wJSON.optString("version", "");
        }
        return wVersion;
    }
    

    
    public List<String> getDeviceProperties() {
        return fDeviceProperties;
    }
    /**
     * Must be set before registerSession for the list to reach the server.
     */
    public void setDeviceProperties(final List<String> pProperties) {
        fDeviceProperties = pProperties;
    }
    
    public boolean getExplicitNavigation() {
        return fExplicitNavigation;
    }
    
    public void setExplicitNavigation(final boolean p) {
        fExplicitNavigation = p;
    }
    
    
    private void setSessionProvider(final ApplicationProvider pApplicationProvider) {
        fApplicationProvider = pApplicationProvider;
    }   
            
    /**
     * Converts the handle to its "session:dialog" key and delegates to the string lookup.
     */
    public AbstractDialogViewController getDialogPageController(final WSDialogHandle pDialogHandle) {
        return this.getDialogPageController(Application.toString(pDialogHandle));
    }
    
    /**
     * Returns the first dialog controller whose getDialogModel yields non-null for the key, or
     * null if none does. Hashtable enumeration order is unspecified, so if two controllers match,
     * which one wins is not fixed.
     */
    public AbstractDialogViewController getDialogPageController(final String pDialogHandle) {
        AbstractDialogViewController wAnswer = null;
        // The snapshot array lets the scan run without holding the table's lock.
        AbstractViewController[] wAllControllers = getSessionDetails().getAllViewControllers();
        for (int i = 0; i < wAllControllers.length; i++) {
            if (wAllControllers[i] instanceof AbstractDialogViewController) {
                AbstractDialogViewController wController = (AbstractDialogViewController) wAllControllers[i];
                if (wController.getDialogModel(pDialogHandle) != null) {
                    wAnswer = wController;
                    break;
                }
            }
        }       
        return wAnswer;
    }
    
    public AbstractViewController getHomePageController() {
        return fHomePageController;
    }
  
    public void setHomePageController(final AbstractViewController pController) {
        fHomePageController = pController;
    }
     
  
    public void setHostAccessDefinition(final HostAccessDefinition pHAD) {
        fLoginServerInfo = pHAD;
    }
    
    /**
     * Returns null when no controller with that handle is registered in the current session.
     */
    public AbstractViewController getViewController(final String pId) {
        return this.getSessionDetails().getViewController(pId);
    }
       
    
    /**
     * Because getSessionDetails creates empty details on demand, this and the other delegating
     * getters return null after releaseSession instead of failing.
     */
    public WSSessionHandle getSessionHandle() {
        return this.getSessionDetails().getSessionHandle();
    }
    private void setSessionHandle(final WSSessionHandle pSessionHandle) {
        this.getSessionDetails().setSessionHandle(pSessionHandle);
    }
    
    public String getProfile() {
        return this.getSessionDetails().getProfile();
    }
    
    public String getServerPath() {
        return this.getSessionDetails().getServerPath();
    }
   
    
    public String getUserId() {
        return this.getSessionDetails().getUserId();
    }
    private void setUserId(final String pUserId) {
        this.getSessionDetails().setUserId(pUserId);
    }
    
    /**
     * Per-session state: profile token and server path from the login redirection, session handle
     * and user from session creation, the navigation stack of controller handles and the
     * handle-to-controller table. The table methods are synchronized on this object; the
     * navigation methods go straight to the Stack.
     */
    private static class SessionDetails {
        
        
        private String fProfileToken;
        private String fServerPath;
        private WSSessionHandle fSessionHandle;
        private String fUserId;
        /**
         * Top is the handle of the controller currently shown; deeper entries are the ones close
         * returns to.
         */
        private Stack fNavigationStack = new Stack();
        /**
         * Maps a controller handle string to its controller; entries are added on first open and
         * removed by close.
         */
        private Hashtable fViewControllers = new Hashtable();
        
        public SessionDetails() {
            
        }
        
       
      
        private synchronized void addViewController(final String pHandle, final AbstractViewController pViewController) {
            fViewControllers.put(pHandle, pViewController);
        }
        
        private void clearNavigation() {
            this.getNavigationStack().removeAllElements();
        }
        
        /**
         * Synchronized so the array size and the enumeration see the same table contents.
         */
        private synchronized AbstractViewController[] getAllViewControllers() {
            Enumeration wEnum = fViewControllers.elements();
            AbstractViewController[] wAnswer = new AbstractViewController[fViewControllers.size()];
            int wI = 0;
            while (wEnum.hasMoreElements()) {
                wAnswer[wI] = (AbstractViewController) wEnum.nextElement();
                ++wI;
            }
            
            return wAnswer;
        }
        
        private Stack getNavigationStack() {
            return fNavigationStack;
        }
               
        
        /**
         * Empties navigation and the table and nulls every identity field;
         * Application.releaseSession then drops this object as well.
         */
        private synchronized void release() {
            this.clearNavigation();
            
            fProfileToken = null;
            fViewControllers.clear();
            fServerPath = null;
            fSessionHandle = null;
            fUserId = null;
        }
        
        private String getServerPath() {
            return this.fServerPath;
        }
       
        private synchronized AbstractViewController getViewController(final String pHandle) {
            return (AbstractViewController) fViewControllers.get(pHandle);
        }
        
        private synchronized void removeViewController(final String pHandle) {
            fViewControllers.remove(pHandle);
        }
                
        /**
         * Cuts the server path at the first "/html", e.g. "/app/html/login" becomes "/app"; a path
         * without "/html" is kept whole.
         */
        private void initWithRedirection(final WSServerRedirection pRedirection) {
            String serverPath = (pRedirection != null) ? pRedirection.getServerPath() : null;
            if (serverPath != null) {
                String wHack = "/html";
                int wI = serverPath.indexOf(wHack);
                if (wI > -1) {
                    serverPath = serverPath.substring(0, wI);
                }               
            }
            fServerPath = serverPath;
            fProfileToken = pRedirection.getProfileToken();            
        }
        
        private WSSessionHandle getSessionHandle() {
            return fSessionHandle;
        }
              
        
        private void setSessionHandle(final WSSessionHandle pSessionHandle) {
            fSessionHandle = pSessionHandle;
        }
 
     
        private String getProfile() {
            return fProfileToken;
        }
        
        private String getUserId() {
            return fUserId;
        }
        
        private void setUserId(final String pUserId) {
            fUserId = pUserId;
        }
        
        /**
         * peek and pop throw EmptyStackException on an empty stack; close checks isEmpty before
         * either.
         */
        private String peekNavigation() {
            return (String) this.getNavigationStack().peek();
        }
        
        private String popNavigation() {
            return (String) this.getNavigationStack().pop();
        }
      
        /**
         * Pushes without checking for duplicates, so the same handle can appear twice.
         */
        private void pushNaviation(final String pViewControllerHandle) {
            this.getNavigationStack().push(pViewControllerHandle);
        }
        
    }
    
    
    
    /**
     * True when a login tenant is set and the session tenant properties hold either branding
     * string; the JSON itself is not parsed here.
     */
    public boolean useModernLauncher() {
        boolean z = false;
        String wTenantId = getLoginTenant();
        if (wTenantId != null) {
                     
            String wB1 = getBrandingLoginJSONString(wTenantId, BrandingSource.session);
            String wB2 = getBrandingLauncherJSONString(wTenantId, BrandingSource.session);
            
            if (wB1 == null && wB2 == null) {             
            } else {
                z = true;
            }
        }
        
        return z;
    }
    
    public void clearNavigation() {
        getSessionDetails().clearNavigation();
    }
    
    /**
     * Removes the controller under the given handle, but the pop removes whatever handle is on
     * top, so callers are expected to close the top-most controller.
     */
    public void close(final String pViewControllerHandle) {
    
        SessionDetails wDetails = getSessionDetails();
        // kill the current view controller
       
        this.removeViewController(pViewControllerHandle);
        // An already empty stack means nothing is left to return to, so the session is released
        // and the user is sent to login.
        if (!wDetails.getNavigationStack().isEmpty()) {
            // pop the current view controller handle off the
            // navigation stack
            wDetails.popNavigation();
        } else {
            // if this was the home page then the user has returned to the login controller
            // to redirect to the login page
            this.releaseSession();
            // releaseSession runs first so the login page starts with empty session details.
            this.getApplicationProvider().redirectToLogin();
            return;
        } 
         
        // With explicit navigation off, the closed controller is only removed and popped and no
        // other view is opened.
        if (this.getExplicitNavigation()) {        
            if (wDetails.getNavigationStack().isEmpty()) {
                // Reached when the pop took the last handle, e.g. a stack holding one entry.
                this.getApplicationProvider().redirectToHomePage();
            
            } else {
                // next, get the 'current' view controller -> this is based on the navigation stack
                String wViewControllerHandle = wDetails.peekNavigation();
                // The handle below the closed one is now on top; openView pushes and registers it
                // again only if the controller reports itself uninitialized.
                AbstractViewController wViewController = this.getViewController(wViewControllerHandle);
          
                // finally, move the new top-most view controller to the view port
                try {
                    // If this reopen fails, openView closes that controller too, which moves one
                    // more level down before its exception lands below.
                    this.openView(wViewController);
                
                } catch (Throwable wT) {
                    // Errors are shown rather than thrown, so close does not raise from the reopen
                    // step.
                    this.getDisplayImpl().displayError(wT);
                }
            }
        }
    }
    
    
    
    /**
     * Depends on the server path and profile token that login recorded from its redirection; the
     * result is registered only if it carries a session handle.
     */
    public WSCreateSessionResult createSession() throws JSONException, IOException {

        String wProfileToken = getProfile();
        WSCreateSessionResult wResult = ApplicationServices.getInstance().getSessionService().createSession(this.getServerPath(), 
            "LIMITED_ACCESS", wProfileToken, null);
        this.registerSession(wResult);
        return wResult;
    }

    /**
     * Same flow as createSession, with the password change done by the same service call.
     */
    public WSCreateSessionResult changePasswordAndCreateSession(final String pExistingPassword, final String pNewPassword) throws JSONException, IOException {
        String wProfileToken = getProfile();
        WSCreateSessionResult wResult = ApplicationServices.getInstance().getSessionService().changePasswordAndCreateSession(this.getServerPath(), 
            "LIMITED_ACCESS", wProfileToken, pExistingPassword, pNewPassword);
        this.registerSession(wResult);
        return wResult;
    }
    /**
     * Takes tenant and user directly instead of the profile token, but still uses the server path
     * recorded at login.
     */
    public WSCreateSessionResult changePasswordAndCreateSessionDirectly(final String pTenantId, final String pUserId, 
        final String pExistingPassword, final String pNewPassword) throws JSONException, IOException {
        WSCreateSessionResult wResult = ApplicationServices.getInstance().getSessionService().changePasswordAndCreateSessionDirectly(this.getServerPath(), 
            "LIMITED_ACCESS", pTenantId, pUserId, pExistingPassword, pNewPassword);
        this.registerSession(wResult);
        return wResult;
    }
    /**
     * Passes the challenge answer along with the credentials; registration follows the same rule
     * as createSession.
     */
    public WSCreateSessionResult createSessionWithChallengeDirectly(final String pTenantId, final String pUserId, final String pPassword, final String pChallengeAnswer) throws JSONException, IOException {
        WSCreateSessionResult wResult = ApplicationServices.getInstance().getSessionService().createSessionWithChallengeDirectly(this.getServerPath(), 
            "LIMITED_ACCESS", pTenantId, pUserId, pPassword, pChallengeAnswer);
        this.registerSession(wResult);
        return wResult;
    }
    
    
    /**
     * The source view is ignored; every exception is shown under the title "Error".
     */
    public void displayMessages(WSException pException, final AbstractView pSource) {
        this.getDisplayImpl().displayError("Error", pException);
    }
    
    
    
    
    @Deprecated
    public String[] getMessagesForException(final WSException pException) {
        String[] wAnswer = null;
        
        List<WSUserMessage> wMessages = pException.getUserMessages();
        if (wMessages != null && wMessages.size() > 0) {
            wAnswer = new String[wMessages.size()];
            int wI = 0;
            for (WSUserMessage wUM : wMessages) {
                wAnswer[wI++] = wUM.getMessage();               
            }
        } 
        if (wAnswer == null && pException.getMessage() != null) {
            wAnswer = new String[]{pException.getMessage()};
            if (wAnswer[0] instanceof String) {
                // A blank message is discarded so that the name is tried next.
                if (wAnswer[0].trim().equals("")) {
                    wAnswer = null;         
                }                 
            }
        } 
        
        if (wAnswer == null && pException.getName() != null) {
            wAnswer = new String[]{pException.getName()};
        }
        
        if (wAnswer == null) {
            wAnswer = new String[]{"Unidentified exception returned."};
        }
        
        return wAnswer;
        
    }
    
    @Deprecated
    public String[] getMessagesForException(final Throwable pThrowable) {
        String[] wAnswer = null;
        
        if (pThrowable.getMessage() != null) {
            // A message of five characters or fewer is paired with toString, e.g. message "Err" on
            // an Exception gives {"Err", "java.lang.Exception: Err"}; a null message gives just
            // toString.
            if (pThrowable.getMessage().length() > 5) {
                wAnswer = new String[]{pThrowable.getMessage()};
                
            } else {
                wAnswer = new String[]{pThrowable.getMessage(), pThrowable.toString()};
            }
        } 
        
        if (wAnswer == null) {
            wAnswer = new String[]{pThrowable.toString()};
        }
        return wAnswer;        
    }
    
    
    /**
     * Compares the first three dot-separated parts in order: mega, then major, then minor. E.g.
     * server "4.2.10" against (4,2,9) is true and against (4,3,0) false. Fewer than three parts
     * gives false, extra parts are ignored, and a non-numeric part throws NumberFormatException.
     */
    public boolean isServerVersionAtLeast(final int pTestMega, final int pTestMajor, final int pTestMinor) {
        boolean wAnswer = false;
        
        String[] wParts = this.getApplicationServerVersion().split("\\.");
        if (wParts.length >= 3) {
            
            int wServerMega = Integer.valueOf(wParts[0]).intValue();
            int wServerMajor = Integer.valueOf(wParts[1]).intValue();
            int wServerMinor = Integer.valueOf(wParts[2]).intValue();
            
            if (wServerMega > pTestMega) {
                wAnswer = true;
            } else if (wServerMega == pTestMega) {
                if (wServerMajor > pTestMajor) {
                    wAnswer = true;
                } else if (wServerMajor == pTestMajor) {
                    if (wServerMinor >= pTestMinor) {
                        wAnswer = true;
                    } 
                }
            }
        }
        return wAnswer;
    }
    
    
    /**
     * Puts the login controller's handle at the bottom of the navigation stack and registers it,
     * without initializing or opening it.
     */
    public void initWithLoginController(final AbstractViewController pViewController) {
        this.pushNaviation(pViewController.getViewControllerHandle());
        this.addViewController(pViewController.getViewControllerHandle(), pViewController);
    }
    
    
    /**
     * Clears the expired flag, then rejects blank or whitespace-only host path, tenant, user and
     * password, in that order, before any network call.
     */
    public WSLoginResult login(final String pClientType) throws JSONException, IOException, ServiceException {
        fSessionExpired = false;
        if (fLoginServerInfo.getLoginPath().trim().length() == 0) {
            throw new ServiceException("The Host Path specified in the preferences is blank.");
        } else if (fLoginServerInfo.getTenant().trim().length() == 0) {
            throw new ServiceException("The Tenant ID specified in the preferences is blank.");
        } else if (fLoginServerInfo.getUser().trim().length() == 0) {
            throw new ServiceException("The User ID may not be blank.");
        } else if (fLoginServerInfo.getPassword().trim().length() == 0) {
            throw new ServiceException("The Password may not be blank.");
        }
        
        // The server contract version comes from the application provider and is sent with the
        // credentials.
        WSLoginResult wResult = ApplicationServices.getInstance().getLoginService().login(fLoginServerInfo.getLoginPath(), pClientType, 
            fLoginServerInfo.getTenant(), fLoginServerInfo.getUser(), fLoginServerInfo.getPassword(),
            this.getApplicationProvider().serverContractVersion());
       
        // Without a redirection, server path and profile token keep their previous values, which
        // may be null.
        if (wResult.getServerRedirection() != null) {
            this.getSessionDetails().initWithRedirection(wResult.getServerRedirection());
        }       
        return wResult;        
    }
    
    
    
    /**
     * Deletes the session on the server and then clears only the handle; the other session details
     * remain until releaseSession.
     */
    public WSVoidResult logoff() throws JSONException, IOException {

        WSVoidResult wResult = ApplicationServices.getInstance().getSessionService().deleteSession(this.getSessionHandle());
        setSessionHandle(null);
        
        return wResult;
    }    
    
   
    public MobileDisplay getDisplayImpl() {
        return fDisplayImpl;
    }

    /**
     * A no-op redirection does nothing. Otherwise a web URL takes precedence over the dialog type,
     * and only QUERY and EDITOR dialog types create controllers.
     */
    public void open(final WSRedirection pRedirection) throws JSONException, IOException, ServiceException {        
        boolean wIsWebRedireciton = false;
        AbstractDialogViewController wViewController = null;
        if (!pRedirection.isNoopRedirection()) {
            
            // web redirection
            if (pRedirection.getWebURL() != null) {
            
                // A web redirection leaves the view controllers and navigation stack untouched.
                AndroidApplicationProvider.getInstance().navigateTo(pRedirection.getWebURL());
                wIsWebRedireciton = true;
            
            // dialog redirection
            } else if (pRedirection.getDialogType().equals("QUERY")) {
                wViewController = this.getApplicationProvider().newQueryViewController(pRedirection);

            } else if (pRedirection.getDialogType().equals("EDITOR")) {
                wViewController = this.getApplicationProvider().newEditorViewController(pRedirection);
            }
        }
        
        if (!wIsWebRedireciton && !pRedirection.isNoopRedirection()) {
            if (wViewController == null) {
                // Any dialog type other than QUERY or EDITOR ends here with its name in the
                // message.
                throw new RuntimeException("Unknown dialog type: " + pRedirection.getDialogType());
            }
            this.openView(wViewController);
        }        
    }
    
    

    /**
     * On first open the handle is pushed and registered before initialize, so a failing openView
     * can still be unwound by close.
     */
    public void openView(final AbstractViewController pViewController) throws JSONException, IOException, ServiceException {
        
        
        if (!pViewController.isInitialized()) {
            this.pushNaviation(pViewController.getViewControllerHandle());
            this.addViewController(pViewController.getViewControllerHandle(), pViewController);
            
            pViewController.initialize();
        }
        
        // Any error in openView *must* pipe errors back to this class so that it can rip down the 
        // navigation stack
        try {
            // Any exception from the controller goes through close, which removes and pops it and,
            // under explicit navigation, reopens the view beneath.
            pViewController.openView();
        } catch (Exception wE) {
            this.close(pViewController.getViewControllerHandle());          
            String wST;
            if (wE.getStackTrace() == null) {
                wST = "null";
                
            } else {
                wST = Arrays.toString(wE.getStackTrace());
            }   
            // A non-empty message is used alone; otherwise toString, ":" and the message are
            // joined, e.g. an IllegalStateException with a null message gives
            // "java.lang.IllegalStateException:null".
            if (wE.getMessage() != null && !wE.getMessage().equals("")) {
                 throw new ServiceException(wE.getMessage(), wST);
            }
            throw new ServiceException(wE.toString() + ":" + wE.getMessage(), wST);
            
        }
    }
    
    /**
     * Returns the handle just below the top, e.g. stack [login, home, detail] gives "home"; null
     * when fewer than two handles are stacked.
     */
    public String getStackedViewControllerHandle() {
        String wViewControllerHandle = null;
        Stack wNS = getSessionDetails().getNavigationStack();
        if (wNS.size() > 1) {
            wViewControllerHandle = (String) wNS.elementAt(wNS.size() - 2);
            
        }
        return wViewControllerHandle; 
    }
    

    private List<String> getTenantProperties() {
        return fTenantProperties;
        
    }
    
    
    private void setTenantProperties(final List<String> pProperties) {
        fTenantProperties = pProperties;
    }
    
    /**
     * Copy and paste permission mirrors useThirdPartyApps, not a property of its own.
     */
    public boolean getTPAllowCopyPaste() {
        return getTPUseThirdPartyApps();
    }
    
    /**
     * Defaults to allowing password saving when the tenant sets no savePassword property.
     */
    public boolean getTPAllowSavePassword() {
        return this.getTenantPropertyBoolean("savePassword", Boolean.TRUE);
    }
    
    public String getTPCurrencySymbolOverride() {
        return this.getTenantProperty("currencySymbol", null);
    }
    
    
    /**
     * The inverse of useThirdPartyApps, so an absent property means not secure.
     */
    public boolean getTPIsSecureApp() {
        return (getTPUseThirdPartyApps()) ? false : true;
    }
    
    /**
     * Defaults to 60 minutes; a present value that is not an integer throws NumberFormatException.
     */
    public Integer getTPClientTimeoutMinutes() {
        return this.getTenantPropertyInt("clientTimeoutMinutes", 60);
    }
    
    public String getTPCrittercismId() {
        return this.getTenantProperty("crittercismIdAndroid", null);
    }
    
    /**
     * Without a GMLAssetsURL property, the location is built on a fixed resource host from the
     * login tenant id.
     */
    public String getTPGMLAssetLocation() {
        String wAnswer = this.getTenantProperty("GMLAssetsURL", null);
        if (wAnswer == null) {
            wAnswer = "http://res.vendor.example/" + getLoginTenant() + "/gml/";
        }
        return wAnswer;
    }
    
    public String getTPImageServiceURL() {
        return this.getTenantProperty("imageServiceURL", null);
    }
    
    public String getTPLogURL() {
        return this.getTenantProperty("logoURL", null);
    }
    
    public String getTPImageStaleToken() {
        return this.getTenantProperty("refreshLocalImages", null);
    }
    
    public boolean getTPUseThirdPartyApps() {
        return this.getTenantPropertyBoolean("useThirdPartyApps", true);
    }
    
    public boolean getTPForbidJailbrokenDevices() {
        return this.getTenantPropertyBoolean("forbidJailbrokenDevices", false);
    }
    
    public String getTPTenantGML() {
        return this.getTenantProperty("GMLDefaults", null);
    }
    
    
    /**
     * Scans the list and returns the part after the first colon of the first entry whose text
     * before it equals the name. E.g. "currencySymbol:a:b" yields "a:b" and "name:" yields "".
     * Entries with no colon or a leading colon are skipped.
     */
    private String getTenantProperty(final String pPropertyName, final String pDefault) {
        String wPropertyValue = pDefault;
        if (this.getTenantProperties() != null) {
            Iterator<String> wIter = this.getTenantProperties().iterator();
        
            while (wIter.hasNext()) {
                String wCombo = wIter.next();
                int wSeperator = wCombo.indexOf(':');
                if (wSeperator > 0 && wSeperator < wCombo.length()) {
                    String wPropName = wCombo.substring(0, wSeperator);
                    if (wPropName.equals(pPropertyName)) {
                        wPropertyValue = wCombo.substring(wSeperator + 1, wCombo.length());
                        break;
                    }
                }
            }
        }
        return wPropertyValue;
    }
    
    private Boolean getTenantPropertyBoolean(final String pPropertyName, final Boolean pDefault) {
        Boolean wPropertyValue = pDefault;
        
        String wValueString = this.getTenantProperty(pPropertyName, null);
        if (wValueString != null) {
            // Only the exact text "true" counts as true; any other present value, including "TRUE"
            // or "", gives false.
            wPropertyValue = wValueString.equals("true");
        }       
        return wPropertyValue;
    }
    
    private Integer getTenantPropertyInt(final String pPropertyName, final Integer pDefault) {
        Integer wPropertyValue = pDefault;
        String wValueString = this.getTenantProperty(pPropertyName, null);
        if (wValueString != null) {
            wPropertyValue = Integer.parseInt(wValueString);
        }
        return wPropertyValue;
    }
    
    /**
     * The controller's convertException sees the raw result before its redirection is opened
     * through open.
     */
    public void performLaunchAction(final AbstractViewController pController, final WSWorkbenchLaunchAction pLaunchAction) throws JSONException, IOException, ServiceException {
        WSRedirectionResult wResult = ApplicationServices.getInstance().getWorkbenchService().performLaunchAction(this.getSessionHandle(), pLaunchAction.getWorkbenchId(), pLaunchAction.getId());
        pController.convertException(wResult);
        this.open(wResult.getRedirection());
        
    }
    
    
    
    /**
     * Writes into the existing host access definition, so setHostAccessDefinition must have run
     * first.
     */
    public void setLoginCredentials(final String pUser, final String pPassword) {
        fLoginServerInfo.setUser(pUser);
        fLoginServerInfo.setPassword(pPassword);
    }
    
    public String getLoginUser() {
        return fLoginServerInfo.getUser();
    }
    
    /**
     * Unlike getLoginUser, returns null when no host access definition is set.
     */
    public String getLoginTenant() {
        return (fLoginServerInfo == null) ? null : fLoginServerInfo.getTenant();
    }
    
    /**
     * Works even before any session, since getSessionDetails first creates empty details that are
     * then released.
     */
    public void releaseSession() {
        this.getSessionDetails().release();

        fSessionDetails = null;
    }
    
    public void registerSession(final WSCreateSessionResult pCSR) throws JSONException, IOException {
        
        // With no handle, nothing is recorded and properties are not exchanged, so tenant
        // properties keep their previous list.
        if (pCSR.getSessionHandle() != null) {
            this.setSessionHandle(pCSR.getSessionHandle());
            this.setUserId(pCSR.getUserName());
            setApplicationServerVersion(pCSR.getServerVersion());
            // Must follow setSessionHandle, since both property calls identify the session by that
            // handle.
            this.exchangeProperties();
        }
        
    }  
    
    
    public boolean getSessionExpired() {
        return fSessionExpired;
    }
    
    public void setSessionExpired() {
        fSessionExpired = true;
    }
    
    
    private void addViewController(final String pId, final AbstractViewController pController) {
        getSessionDetails().addViewController(pId, pController);
    }
    
    /**
     * Device properties are sent first, then the tenant list is fetched and replaces the current
     * one.
     */
    private void exchangeProperties() throws JSONException, IOException {
        
        List<String> wProperties = this.getDeviceProperties();
        if (wProperties != null) {
            ApplicationServices.getInstance().getSessionService().setSessionListProperty(getSessionHandle(), "com.eldato.session.property.DeviceProperties", wProperties);             
        }
        
        WSGetSessionListPropertyResult wR = ApplicationServices.getInstance().getSessionService().getSessionListProperty(getSessionHandle(), "com.eldato.session.property.TenantProperties");       
        setTenantProperties(wR.getList()); 
    }
    
    
    /**
     * Synchronized so concurrent first calls share one SessionDetails instead of creating two.
     */
    private synchronized SessionDetails getSessionDetails() {
        if (fSessionDetails == null) {
            fSessionDetails = new SessionDetails();
        }
        return fSessionDetails;
    }
   
    
    private void pushNaviation(final String pViewControllerHandle) {
        this.getSessionDetails().pushNaviation(pViewControllerHandle);
    }
      
    private void removeViewController(final String pViewControllerHandle) {
        this.getSessionDetails().removeViewController(pViewControllerHandle);
    }
       
}
