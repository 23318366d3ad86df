/*
 * Runs the launch flow as a small state machine that moves one step on each onResume.
 * REQUEST_SESSION shows the logon screen, or skips ahead when a session can be resumed.
 * PERFORM_TASK loads the workbench. FINISH finishes the activity and closes the launcher. DONE
 * only logs. handleSessionNotFound jumps to FINISH, so the next resume ends the activity.
 */
package com.eldato.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eldato.android.NoOpCallback;
import com.eldato.android.controller.WorkbenchLauncherController;
import com.eldato.android.activity.WorkDelegateActivity;

/**
 * This activity is used to delegate work: showing the logon page when no session can be
 * resumed, then loading the workbench. It steps through its own lifecycle on each resume.
 */
public class WorkDelegateActivity extends CvBaseActivity {
    private enum LifeCycle {REQUEST_SESSION, PERFORM_TASK, FINISH, DONE}
    private LifeCycle lifeCycle = LifeCycle.REQUEST_SESSION;
    /**
     * The launcher is created with a NoOpCallback, and onResume drives it through logon, workbench
     * loading and close.
     */
    private WorkbenchLauncherController launcher = new WorkbenchLauncherController(new NoOpCallback(WorkbenchLauncherController.TAG));

    public static Class<?> getActivityClass() {
        return WorkDelegateActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog controller is set up, the extended resume behaviour is disabled, the state is
        // reset and the launcher dialog is opened, all before super.onCreate runs. A failure to
        // open the launcher is only printed, so creation still continues.
        ActivityDialogController.initialize(this);
        disableExtendedResumeBehavior();
        lifeCycle = LifeCycle.REQUEST_SESSION;
        Log.d("examplesoft", "WorkDelegateActivity.onCreate executed");
        try {
            getCvApplication().openDialog(launcher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * A session counts as resumable only when no login is pending and a current workbench exists.
     */
    private boolean hasResumableSession() {
        return !com.app.core.ClientApplication.getInstance().isLoginPending() && com.app.core.ClientApplication.getInstance().getCurrentWorkbench() != null;
    }

    @Override
    public void handleSessionNotFound() {
        lifeCycle = LifeCycle.FINISH;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is ignored, and the flow goes on through onResume instead.
        Log.d("examplesoft", "WorkDelegateActivity.onActivityResult executed");
        // Intentionally does not call super.
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a resumable session, the first resume skips logon: the state becomes PERFORM_TASK,
        // so loadWorkbench runs in that same resume, and the next resume finishes. Without one,
        // the steps take three resumes: logon, then workbench, then finish.
        if ((lifeCycle == LifeCycle.REQUEST_SESSION) && hasResumableSession()) {
            //Bypass the login screen if we already have a session
            lifeCycle =  LifeCycle.PERFORM_TASK;
        }

        if (lifeCycle == LifeCycle.REQUEST_SESSION) {
            // The state is moved on before each launcher call, so the next resume performs the
            // following step rather than repeating this one.
            lifeCycle =  LifeCycle.PERFORM_TASK;
            launcher.showLogon(this);
        } else if (lifeCycle == LifeCycle.PERFORM_TASK) {
            lifeCycle =  LifeCycle.FINISH;
            launcher.loadWorkbench(this);
        } else if (lifeCycle == LifeCycle.FINISH) {
                lifeCycle =  LifeCycle.DONE;
                finish();
                launcher.close();
        } else if (lifeCycle == LifeCycle.DONE) {
            Log.d("examplesoft", "WorkDelegateActivity.onResume - LifeCycle.DONE");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
