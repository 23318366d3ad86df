/*
 * Runs the logon sequence and routes the user onward once a session exists. Callers pass either a
 * user name and password or a session result that was already created, such as after a second
 * authentication step. The work runs as a Runnable under the display's status wrapper: it sets the
 * credentials, logs in and creates a session if none was given, and checks the session result. A
 * password-expired or authentication-challenge exception opens its own activity and controller. On
 * success it applies tenant settings (currency symbol, tenant GML and the stored id from
 * getTPCrittercismId), then finishes the logon activity for a work delegate or moves on to
 * branding download or the home page. Every other failure is shown as a Logon Error.
 */
package com.eldato.android.view.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AndroidHelper;
import com.eldato.android.AndroidPage;
import com.eldato.android.EldatoPreferences;
import com.eldato.android.CrittercismUtil;
import com.eldato.android.activity.BrandingDownloadActivity;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.PasswordExpiredActivity;
import com.eldato.android.activity.TwoFactorAuthenticationActivity;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.GlobalGML;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.TopGML;
import com.eldato.soi.v02.connector.json.WSCreateSessionResult;
import com.eldato.soi.v02.connector.json.WSLoginResult;
import com.selnero.java.client.Application;
import com.selnero.java.client.PropertyFormatter;
import com.selnero.java.client.controller.view.AbstractViewController;
import com.selnero.java.client.controller.view.PasswordExpiredViewController;
import com.selnero.java.client.controller.view.TwoFactorAuthenticationViewController;

public class AndLogonViewController extends AndAbstractViewController {

    private static final String CONTROLLER_HANDLE = AndLogonViewController.class.getName();
    /**
     * Shared by all instances and advanced on each construction, so successive logon controllers
     * get distinct handles.
     */
    private static int fNextHandleValue = 0;

    /**
     * When true, a successful logon returns RESULT_OK to whoever started the logon activity
     * instead of navigating further.
     */
    private boolean fIsForWorkDelegate;

    public AndLogonViewController() {
        super(CONTROLLER_HANDLE + fNextHandleValue++, new AndroidPage(CONTROLLER_HANDLE + fNextHandleValue));
    }

    /**
     * Full logon path: no session result, so the login call and session creation both run.
     */
    public void loginAndCreateSession(final String pUser, final String pPassword) {
        loginAndCreateSession(pUser, pPassword, null);
    }

    /**
     * Skips the login call; user and password are null and the user name is taken from the given
     * session result.
     */
    public void loginAndCreateSession(final WSCreateSessionResult pCSR) {
        loginAndCreateSession(null, null, pCSR);
    }

    public boolean getIsForWorkDelegate() {
        return fIsForWorkDelegate;
    }

    public void setIsForWorkDelegate(boolean pValue) {
        fIsForWorkDelegate = pValue;
    }

    @Override
    protected Class<?> getActivityClass() {
        return (LogonActivity.intentClass());
    }

    /**
     * All work, including server calls and activity starts, happens inside the Runnable handed to
     * doWithStatus at the end; exceptions never reach the caller.
     */
    protected void loginAndCreateSession(final String pUser, final String pPassword, final WSCreateSessionResult pCSR) {
        Runnable wRun = new Runnable() {

            @Override
            public void run() {
                // With a session result the password is set to null, because no login call
                // follows.
                if (pCSR == null) {
                    Application.getInstance().setLoginCredentials(pUser, pPassword);
                } else {
                    Application.getInstance().setLoginCredentials(pCSR.getUserName(), null);
                }

                try {
                    WSLoginResult wLogin = null;
                    if (pCSR == null) // only log in if we have not already done so (ie 2 factor)
                    {
                        wLogin = getCvApplication().login("LIMITED_ACCESS");
                    }
                    // The pCSR check comes first, so wLogin, which is still null on the
                    // session-result path, is never dereferenced there.
                    if (pCSR == null && (wLogin.isException() == true)) {
                        getDisplayImpl().displayError("Logon Error", wLogin.getException());
                    } else {
                        boolean wDisableThisCheck = false;
                        if (wDisableThisCheck) {
                            String wVersionErrorText = "The version of your Android application ("
                                    + getAndroidApplicationProvider().applicationVersion()
                                    + ") is not consistent with the server you are attaching to ("
                                    + getAndroidApplicationProvider().getShortServerVersion()
                                    + ").  Go to the Android market and get the correct version ("
                                    + getAndroidApplicationProvider().getShortServerVersion()
                                    + ")" + " for the server you are trying to work with.";
                            getDisplayImpl().displayError("Logon Error", wVersionErrorText);
                        } else {
                            WSCreateSessionResult wSessionResult;

                            // A supplied session result is registered with the application instead
                            // of creating a new session.
                            if (pCSR == null) {
                                wSessionResult = Application.getInstance().createSession();
                            } else {
                                wSessionResult = pCSR;
                                Application.getInstance().registerSession(pCSR);
                            }

                            // Exceptions are told apart by comparing their fully qualified class
                            // name as a string; names that match neither case fall to the generic
                            // error display.
                            if (wSessionResult.isException() == true) {
                                if (wSessionResult.getException().getName()
                                        .equals("com.selnero.core.security.PasswordExpiredException")) {
                                    // The new controller's page uses the controller class's own
                                    // handle, and its activity is started from the current
                                    // activity, not the application context.
                                    AbstractViewController wC = new PasswordExpiredViewController(
                                            new AndroidPage(
                                                    PasswordExpiredViewController.CONTROLLER_HANDLE));

                                    Activity wCA = getAndroidApplicationProvider()
                                            .getCurrentActivity()
                                            .getActivity();
                                    Intent wIntent = new Intent(wCA, PasswordExpiredActivity.intentClass());
                                    wIntent.putExtra(VIEW_CONTROLLER_CONTEXT,
                                            new AndControllerContext(wC));
                                    // On the session-result path pUser is null, so this extra is
                                    // null too.
                                    wIntent.putExtra("com.eldato.android.user", pUser);
                                    wCA.startActivity(wIntent); // we can't do this from the controller if no open views get
                                    // created in a subsequent pass
                                    getCvApplication().openView(wC);

                                } else if (wSessionResult.getException().getName()
                                        .equals(
                                                "com.selnero.core.security.AuthenticationChallengeException")) {
                                    // Authentication challenge: the next activity receives the
                                    // user, the password and the server's exception message as its
                                    // prompt.
                                    AbstractViewController wC = new TwoFactorAuthenticationViewController(
                                            new AndroidPage(
                                                    TwoFactorAuthenticationViewController.CONTROLLER_HANDLE));
                                    Activity wCA = getAndroidApplicationProvider()
                                            .getCurrentActivity()
                                            .getActivity();
                                    Intent wIntent = new Intent(wCA, TwoFactorAuthenticationActivity.intentClass());
                                    wIntent.putExtra(VIEW_CONTROLLER_CONTEXT,
                                            new AndControllerContext(wC));
                                    wIntent.putExtra("com.eldato.android.user", pUser);
                                    wIntent.putExtra("com.eldato.android.password", pPassword);
                                    wIntent.putExtra("com.eldato.android.prompt",
                                            wSessionResult.getException().getMessage());
                                    wCA.startActivity(wIntent); // we can't do this from the controller if no open views get
                                    // created in a subsequent pass
                                    getCvApplication().openView(wC);

                                } else {
                                    getDisplayImpl().displayError("Logon Error",
                                            wSessionResult.getException());
                                }
                            } else {

                                // The tenant's currency override is applied before any page is
                                // built, so later formatting picks it up.
                                PropertyFormatter.setCurrencySymbolOverride(Application.getInstance()
                                        .getTPCurrencySymbolOverride());
                                initTenantGML();

                                Context wContext = AndroidApplicationProvider.getInstance().getContext();
                                // The tenant value is stored in preferences as is, even when null;
                                // the default id below is used only for this run's initialization.
                                String wCrittercismId = getCvApplication().getTPCrittercismId();

                                // Store the tenant's Crittercism id in the preferences
                                EldatoPreferences.getInstance(wContext)
                                        .setCrittercismId(wCrittercismId);

                                if (wCrittercismId == null) {
                                    wCrittercismId = CrittercismUtil.getDefaultCrittercismId();
                                }

                                CrittercismUtil.initWith(wContext.getApplicationContext(),
                                        wCrittercismId,
                                        pUser, Application.getInstance().getLoginTenant());

                                Activity wA = getAndroidApplicationProvider().getCurrentActivity().getActivity();
                                String wTenantId = Application.getInstance().getLoginTenant();

                                // The cast assumes the current activity is the LogonActivity that
                                // started this logon; a different activity would throw
                                // ClassCastException, which the catch below reports.
                                if (fIsForWorkDelegate) {
                                    LogonActivity wLA = (LogonActivity) wA;
                                    wLA.setResult(Activity.RESULT_OK);
                                    wLA.finish();
                                } else {
                                    // Branding download is checked per tenant; when required it
                                    // runs instead of the home redirect.
                                    if (BrandingDownloadActivity
                                            .isBrandingDownloadRequired(wA, wTenantId)) {
                                        Context wC = getAndroidApplicationProvider().getContext();
                                        Intent wIntent = new Intent().setClass(wC,
                                                BrandingDownloadActivity.intentClass());
                                        wC.startActivity(wIntent);
                                    } else {
                                        getCvApplication().getApplicationProvider()
                                                .redirectToHomePage();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable wThrowable) {
                    // Catches everything, including failures while navigating after a successful
                    // session, and reports it the same way as a logon failure.
                    getDisplayImpl().displayError("Logon Error", wThrowable);
                }
            }
        };

        // Runs the Runnable under the status text Logon with the building-page marker.
        getDisplayImpl().doWithStatus(wRun, "Logon", AndroidHelper.BUILDING_PAGE);
    }

    /**
     * The base intent already carries a context; this replaces it with a new wrapper around the
     * same controller.
     */
    @Override
    protected Intent newIntent() {
        Intent wI = super.newIntent();

        wI.putExtra(VIEW_CONTROLLER_CONTEXT, new AndControllerContext(this));
        // setFlags replaces any existing flags; with CLEAR_TOP, if a logon activity is already in
        // the task, the activities above it are closed and it is reused.
        wI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return (wI);
    }

    /**
     * Loads the tenant's GML for the logged-in tenant, clearing the old one first so a missing,
     * empty, ignored or unparsable GML leaves no stale entry.
     */
    private void initTenantGML() {
        String wTenantID = Application.getInstance().getLoginTenant();

        // Clear any existing tenant GML
        GlobalGML.setGlobalGML(wTenantID, null);

        String wGMLString = Application.getInstance().getTPTenantGML();

        // An empty string is treated the same as no GML.
        if (wGMLString != null && !wGMLString.isEmpty()) {
            try {

                Activity wA = getAndroidApplicationProvider().getCurrentActivity().getActivity();
                // The GML is parsed and finalized for the current activity's form factor, so the
                // result depends on the device layout at logon time.
                TopGML wGML = GmlXmlHandler.parseGML(wGMLString,
                        CascadingGML.getFormFactor(wA), GmlXmlHandler.ParseType.TOP);

                    /* Skip the tenant GML if it carries the "ignore" qualifier */
                if (!wGML.hasQualifier("ignore")) {
                    wGML.finalizeGML(CascadingGML.getFormFactor(wA));
                    GlobalGML.setGlobalGML(wTenantID, wGML);
                }

            } catch (Exception wExc) {
                // Parse errors are shown but not rethrown, so logon goes on without tenant GML.
                AndroidHelper.displayError(wExc);
            }
        }
    }

}
