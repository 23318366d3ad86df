/*
 * Refreshes the tenant's branding through a four-state machine: login branding, then launcher
 * branding, then finish. processState advances as far as it can in one call and returns as soon as
 * a download starts; onComplete calls it again when that download ends. Any failure clears
 * fSuccess for the rest of the run. A login download also forces the launcher download and, on
 * full success, switches the current activity into branded mode. Every other ending clears the
 * application provider's state.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.BrandedLauncher;
import com.eldato.android.BrandedLogin;
import com.eldato.android.activity.BrandingDownloadActivity;
import com.app.core.ClientApplication;

/*
 * This class is responsible for downloading, for the logged in user, the images needed for branding.
 * The login branding is downloaded first, then the launcher branding.
 */
public class BrandingDownloadActivity extends Activity implements DownloadCallback {

    private enum State {start, login, launcher, finish}

    private State fCurrentState;
    private boolean fSuccess;
    /**
     * Set when login branding is downloaded; it forces the launcher step and selects
     * setBrandedMode at the end.
     */
    private boolean fReturnToLogin;
    private Handler fHandler;

    public BrandingDownloadActivity() {
        fCurrentState = State.start;
    }

    public static Class<? extends BrandingDownloadActivity> intentClass() {
        return BrandingDownloadActivity.class;
    }

    /**
     * Tells whether the login or launcher branding has changed or is not fully cached.
     *
     * @return if branding must be downloaded up front
     */
    public static boolean isBrandingDownloadRequired(Activity pActivity, String pTenantId) {
        return isLoginBrandingRequired(pActivity, pTenantId) || isLauncherBrandingRequired(pActivity, pTenantId);
    }

    public static boolean isLauncherBrandingRequired(Activity pActivity, String pTenantId) {

        // The values are read for ClientApplication's tenant, and pTenantId goes only to the image
        // check. A null session value counts as empty, and a null saved value always makes a
        // download required.
        String wTenantId = ClientApplication.getInstance().getTenantId();
        String wSavedBrandingStr = ClientApplication.getInstance().readBrandingValue(wTenantId, ClientApplication.ConfigScope.preference);
        String wSessionBrandingStr = ClientApplication.getInstance().readBrandingValue(wTenantId, ClientApplication.ConfigScope.session);

        if (wSessionBrandingStr == null) {
            wSessionBrandingStr = "";
        }

        boolean wAnswer = !compareBrandingStrings(wSessionBrandingStr, wSavedBrandingStr);

        // Even when the strings match, missing cached images still require a download.
        if (!wAnswer) {
            if (!BrandedLauncher.getInstance().hasBrandingImages(pActivity, pTenantId)) {
                wAnswer = true;
            }
        }

        return wAnswer;
    }

    public static boolean isLoginBrandingRequired(Activity pActivity, String pTenantId) {

        String wTenantId = ClientApplication.getInstance().getTenantId();
        String wSavedBrandingStr = ClientApplication.getInstance().readLoginBranding(wTenantId, ClientApplication.ConfigScope.preference);
        String wSessionBrandingStr = ClientApplication.getInstance().readLoginBranding(wTenantId, ClientApplication.ConfigScope.session);

        if (wSessionBrandingStr == null) {
            wSessionBrandingStr = "";
        }

        boolean wAnswer = !compareBrandingStrings(wSessionBrandingStr, wSavedBrandingStr);

        if (!wAnswer) {
            if (!BrandedLogin.getInstance().hasBranding(pActivity, pTenantId)) {
                wAnswer = true;
            }
        }

        return wAnswer;
    }

    public void onComplete(boolean pSuccess) {

        // Only failures are recorded, so one failed step marks the whole run as failed.
        if (!pSuccess) {
            fSuccess = false;
        }

        processState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fSuccess = true;
        fHandler = new Handler();

        processState();
    }

    protected void processState() {
        boolean wBusy = false;
        // The checks run against the activity the provider reports as current, which is also the
        // one switched to branded mode at the end.
        Activity wCurrentActivity = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
        String wTenantId = ClientApplication.getInstance().getTenantId();

        if (fCurrentState == State.start) {
            fCurrentState = State.login;
            // The state moves on before the download starts, so the completion callback resumes at
            // the next step.
            if (isLoginBrandingRequired(wCurrentActivity, wTenantId)) {           // first download login branding
                wBusy = true;
                fReturnToLogin = true;
                DocumentDownloaderBase wT = new BrandingDownloadTask(this, this, fHandler, true);
                wT.startDownload();
            }
        }

        if (fCurrentState == State.login && !wBusy) {
            fCurrentState = State.launcher;
            // Example: login branding not required, launcher branding required. The first call
            // passes start and starts this download; onComplete(true) then reaches the finish step
            // with fReturnToLogin false, so state is cleared.
            if (isLauncherBrandingRequired(wCurrentActivity, wTenantId) || fReturnToLogin) {                  // then download launcher branding
                wBusy = true;
                DocumentDownloaderBase wT = new BrandingDownloadTask(this, this, fHandler, false);
                wT.startDownload();
            }
        }

        if (fCurrentState == State.launcher && !wBusy) {
            fCurrentState = State.finish;
            wBusy = true;

            if (fSuccess && fReturnToLogin) {
                if (wCurrentActivity instanceof BrandedMode) {
                    BrandedMode wAct = (BrandedMode) wCurrentActivity;
                    wAct.setBrandedMode();
                }
            } else {
                // Reached on any failure, and also whenever no login download happened.
                AndroidApplicationProvider.getInstance().clearState();
            }

            finish();
        }

        // Reachable only if processState runs again after finishing, for example through an extra
        // completion callback.
        if (fCurrentState == State.finish && !wBusy) {
            throw new RuntimeException("State machine violation in BrandingDownloadActivity");
        }
    }

    private static boolean compareBrandingStrings(String pSession, String pPreference) {
        boolean wAnswer = false;

        //
        //  We are not comparing simple object inequality here.
        //  Strings that differ only in their "/vsNN/" slot segments
        //  are treated as equal, so we strip those up front.
        //
        if (pPreference == null) {
            wAnswer = false;
        } else {
            // Example: /img/vs12/logo and /img/vs345/logo both become /img/logo and compare equal,
            // while a one-digit /vs1/ segment is kept.
            String wMinusSlot1 = pSession.replaceAll("/vs[0-9]{2,3}/", "/");
            String wMinusSlot2 = pPreference.replaceAll("/vs[0-9]{2,3}/", "/");

            wAnswer = wMinusSlot1.equals(wMinusSlot2);
        }

        return wAnswer;
    }
}
