/*
 * Logs a user on in the background, either by connecting with a user name and password or by
 * applying an already obtained service result, and then routes on the outcome. A password-expired
 * or authentication-challenge exception from the limited logon starts a matching screen and hands
 * a new controller to the session's dialog runner; other exceptions are shown as errors. On
 * success it applies the tenant's global GML, starts crash reporting for the user and stores error
 * info. It then either finishes the logon screen, starts a branding download, or clears the
 * session context state. Every failure in the worker is shown as a "Logon Error".
 */
package com.eldato.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.app.core.ClientApplication;
import com.app.core.ValueFormatter;
import com.app.core.controller.security.AuthenticationChallengeController;
import com.app.core.controller.security.PasswordExpiredController;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.CrashReporter;
import com.eldato.android.NoOpCallback;
import com.eldato.android.PreferencesStore;
import com.eldato.android.activity.BrandingDownloadActivity;
import com.eldato.android.activity.LogonActivity;
import com.eldato.android.activity.PasswordExpiredActivity;
import com.eldato.android.activity.TwoFactorAuthActivity;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.GlobalGML;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.TopGML;
import com.eldato.model.LoginResult;
import com.eldato.model.ServiceResult;

/**
 * LogonController logs the user on, either with a user name and password or with an
 * already obtained service result, and hands password-expired and
 * authentication-challenge responses on to their own controllers.
 */
public class LogonController extends ActivityController {
    private static final String TAG = LogonController.class.getName();
    // in order to avoid conflicts, give every instance of LogonController its own tag
    private static int instanceCount = 0;

    /**
     * When true, a successful logon finishes the current activity with RESULT_OK instead of going
     * on to a branding download or clearing state.
     */
    private boolean finishOnLogon;

    public LogonController() {
        // The post-increment reads the count before raising it, and the callback tag reads it
        // afterwards. For the first instance the controller tag therefore ends in 0 and the
        // callback tag ends in 1.
        super(TAG + instanceCount++, new NoOpCallback(TAG + instanceCount));
    }

    public void logon(final String user, final String password) {

        doLogon(user, password, null);
    }

    /**
     * Skips the connect step. The result's user name becomes the credentials with a null password,
     * and the result is applied to the session.
     */
    public void logonWith(ServiceResult pendingResult) {
        doLogon(null, null, pendingResult);
    }

    public boolean isFinishOnLogon() {
        return finishOnLogon;
    }

    public void setFinishOnLogon(boolean b) {
        this.finishOnLogon = b;
    }

    @Override
    protected Class<?> getActivityClass() {
        return LogonActivity.getLogonV2Class();
    }

    protected void doLogon(final String user, final String password, final ServiceResult pendingResult) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // lr stays null on the pending-result path. The pendingResult check in the
                // condition below keeps hasException from being called on it.
                LoginResult lr = null;
                if(pendingResult == null) {
                    ClientApplication.getInstance().setCredentials(user, password);
                } else {
                    ClientApplication.getInstance().setCredentials(pendingResult.getUserName(), (String)null);
                }
                try {
                    if (pendingResult == null) {
                        // Only the user-name-and-password path connects, asking for limited
                        // access.
                        lr = getSession().connect("LIMITED_ACCESS");
                    }
                    if (pendingResult==null && lr.hasException()) {
                        AlertHelper.showError("Logon Error", lr.getException());
                    } else {
                        ServiceResult lmr = null;
                        if (pendingResult == null) {
                            // A connect without exception is followed by the limited logon, and
                            // that result alone decides the branches below.
                            lmr = ClientApplication.getInstance().loginLimited();
                        } else {
                            lmr = pendingResult;
                            // store it
                            ClientApplication.getInstance().applySession( pendingResult );
                        }
                        if (lmr.hasException()) {
                            // The flows are chosen by comparing the exception's class name as a
                            // string, so any other name falls through to the plain error.
                            if (lmr.getException().getName().equals("com.selnero.core.security.PasswordExpiredException")) {
                                // initiate password reset flow
                                PasswordExpiredController resetChangeController = new PasswordExpiredController(new NoOpCallback(PasswordExpiredController.TAG));
                                // The new screen receives the new controller through a
                                // ControllerContext extra together with the user name. The screen
                                // is started before runDialog hands the controller to the session.
                                Activity a = getApp().getActivityProvider().getActivity();
                                final Intent intent = new Intent(a, PasswordExpiredActivity.getExpiredActivityClass());
                                intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(resetChangeController));
                                intent.putExtra("com.eldato.android.user", user);
                                a.startActivity(intent);
                                getSession().runDialog(resetChangeController);

                            } else if (lmr.getException().getName().equals("com.selnero.core.security.AuthenticationChallengeException")) {
                                // initiate authentication challenge flow
                                AuthenticationChallengeController challengeController = new AuthenticationChallengeController(new NoOpCallback(AuthenticationChallengeController.TAG));
                                Activity a = getApp().getActivityProvider().getActivity();
                                final Intent intent = new Intent(a, TwoFactorAuthActivity.getTwoFactorActivityClass());
                                intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(challengeController));
                                intent.putExtra("com.eldato.android.user", user);
                                // The challenge screen also gets the password and the exception
                                // message as its prompt. On the pending-result path user and
                                // password are null here.
                                intent.putExtra("com.eldato.android.password", password);
                                intent.putExtra("com.eldato.android.prompt", lmr.getException().getMessage());
                                a.startActivity(intent);
                                getSession().runDialog(challengeController);

                            } else {
                                AlertHelper.showError("Logon Error", lmr.getException());
                            }
                        } else {
                            // format currency with the session's currency symbol
                            ValueFormatter.logMessage(ClientApplication.getInstance().getCurrencySymbol());

                            // apply global gml
                            applyGlobalGml();

                            // register the logged-in user with the crash reporter
                            Context context = AndroidApplicationProvider.getInstance().getCurrentContext();
                            // The session's id is stored in preferences as received, even when
                            // null. Only the value passed to CrashReporter falls back to its API
                            // key.
                            String crittercismId = getSession().getCrittercismId();

                            PreferencesStore.getInstance(context).setCrittercismIdAndroid(crittercismId);

                            if ( crittercismId == null ) crittercismId = CrashReporter.getApiKey();

                            CrashReporter.startWithUser(context.getApplicationContext(), crittercismId, user, ClientApplication.getInstance().resolveTenantId());

                            AndroidApplicationProvider.getInstance().setErrorInfo(user, password);

                            Activity a = getApp().getActivityProvider().getActivity();

                            String tenantId = ClientApplication.getInstance().getTenantId();

                            // finishOnLogon wins first, then a required branding download for the
                            // tenant, and otherwise the session context state is cleared.
                            if (finishOnLogon) {
                                // If the current activity is not a LogonActivity, the cast throws
                                // and the catch below shows it as a logon error.
                                LogonActivity lga = (LogonActivity)a;
                                lga.setResult( Activity.RESULT_OK );
                                lga.finish();
                            } else if (BrandingDownloadActivity.isBrandingDownloadRequired(a, tenantId)) {
                                Context tContext = getApp().getCurrentContext();
                                tContext.startActivity(
                                        new Intent()
                                                .setClass(tContext,
                                                        BrandingDownloadActivity.intentClass()));
                            } else {
                                getSession().getContext().clearState();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catching Throwable turns any failure in the worker, including a failed cast
                    // or a null result, into an error alert.
                    AlertHelper.showError("Logon Error", e);
                }
            }
        };
        AlertHelper.runWithProgress(runnable, "Logon", AlertHelper.buildingMessage);
    }

    @Override
    protected Intent createDefaultIntent() {
        Intent intent = super.createDefaultIntent();
        // The logon screen gets this controller through the context extra. CLEAR_TOP brings an
        // existing logon activity forward by finishing the activities above it.
        intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(this));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The tenant's global GML is reset to null first. A tenant with missing or empty defaults, a
     * parse or finalize failure, or an "ignore" qualifier therefore ends with no global GML, not
     * an earlier one.
     */
    private void applyGlobalGml() {
        String tenantId = ClientApplication.getInstance().getTenantId();
        GlobalGML.setGlobalGML( tenantId, null );

        String globalGML = ClientApplication.getInstance().getGmlDefaults();
        if (globalGML != null && !globalGML.isEmpty()) {
            try {
                Activity a = getApp().getActivityProvider().getActivity(); 
                // Parsed as the top level for the current activity's form factor, and finalized
                // below with that same form factor.
                TopGML top = GmlXmlHandler.parseGML(
                    globalGML,
                    CascadingGML.getFormFactor( a ),
                    GmlXmlHandler.ParseType.TOP);
                if (!top.hasQualifier("ignore")) {
                    top.finalizeGML(CascadingGML.getFormFactor( a ));
                    GlobalGML.setGlobalGML( tenantId, top );
                }
            } catch (Exception ex) {
                AlertHelper.showError(ex);
            }
        }
    }
}
