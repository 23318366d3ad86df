/*
 * Opens a workbench page in the activity, chosen by the launcher index in that activity's intent,
 * which defaults to 0. Workbench settings are fetched once in the background with a progress
 * message and then cached, and later calls open the page straight from the cache. showLogon runs a
 * logon controller that finishes its screen on success, and the next loadWorkbench closes and
 * drops it. Errors from fetching, from the background open, or from running the logon dialog go to
 * the application's error handler.
 */
package com.eldato.android.controller;

import android.content.Intent;

import com.app.core.ClientApplication;
import com.b.app.binding.PageLauncher;
import com.client.app.core.view.DialogDefinition;
import com.eldato.android.activity.WorkDelegateActivity;
import com.eldato.model.Workbench;
import com.eldato.model.WorkbenchMenuEntry;

/**
 * Controller that opens the workbench page chosen by the activity's launcher index.
 */
public class WorkbenchLauncherController extends ActivityController {

    public static String TAG = WorkbenchLauncherController.class.getName();

    /**
     * Held only from showLogon until the next loadWorkbench closes it.
     */
    private LogonController logonController;

    /**
     * Null until the first fetch succeeds. It stays set even if opening the page then fails.
     */
    private Workbench workbenches;

    public WorkbenchLauncherController(DialogDefinition dialogDefinition) {
        super(TAG, dialogDefinition);
    }

    /**
     * Overridden to do nothing; pages open only through loadWorkbench.
     */
    @Override
    public void display() {
        // just ignore this
    }

    public void loadWorkbench(final WorkDelegateActivity activity) {
        if (logonController != null) {
            logonController.close();
            logonController = null;
        }
        final WorkbenchLauncherController controller = this;
        final int launcherIndex = activity.getIntent().getIntExtra("launcherIndex", 0);
        if ( workbenches == null ) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        workbenches = PageLauncher.fetchSettings( controller );
                        // If the index is past the action list or the action is not a menu entry,
                        // the error is reported through the error handler.
                        final WorkbenchMenuEntry mainMenuEntry = (WorkbenchMenuEntry) workbenches.getActions().get( launcherIndex );
                        PageLauncher.openPage( controller, mainMenuEntry );
                    } catch (Throwable t) {
                        ClientApplication.getInstance().getErrorHandler().reportError(t);
                    }
                }
            };
            ClientApplication.getInstance().getErrorHandler().runWithMessage(runnable, "Retrieving Workbenches", "Building page");
        } else {
            // The cached path runs on the calling thread and is not wrapped by the error handler.
            PageLauncher.openPage( this, (WorkbenchMenuEntry) workbenches.getActions().get( launcherIndex ) );
        }
    }

    public void showLogon(final WorkDelegateActivity activity) {
        logonController = new LogonController();
        // The logon screen is finished on success instead of moving on to branding or clearing
        // state.
        logonController.setFinishOnLogon( true );
        try {
            getSession().runDialog(logonController);
        } catch (Exception ioe) {
            // Dropped on failure, so loadWorkbench has nothing to close.
            logonController = null;
            ClientApplication.getInstance().getErrorHandler().reportError(ioe);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return WorkDelegateActivity.getActivityClass();
    }

    @Override
    protected Intent createDefaultIntent() {
        final Intent intent = super.createDefaultIntent();
        // REORDER_TO_FRONT brings a running instance of the activity forward rather than starting
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

}
