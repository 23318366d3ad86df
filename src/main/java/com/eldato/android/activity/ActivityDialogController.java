package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.app.core.ClientApplication;
import com.app.core.format.EditableRecord;
import com.b.app.binding.BaseController;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.Dialog2;
import com.client.app.core.control.dialog.ControllerListener;
import com.client.app.core.control.dialog.LegacyListModel;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.FlavorProvider;
import com.eldato.android.LockableProgressDialog;
import com.eldato.android.NameFilter;
import com.eldato.android.action.ServerAction;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.v2.R;
import com.eldato.model.DialogResponse;
import com.eldato.model.MenuDef;
import com.eldato.model.JsonCall;
import com.eldato.gml.GlobalGML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages dialogs, progress and view controller access for an activity. This is used for both the main
 * activity and sub activities.
 */
public class ActivityDialogController {

    /**
     * Request code for the managed alert dialog. It is shared by all controllers and only
     * increases. takeDialog hands over the stored dialog only for the latest value.
     */
    private static int dialogRequestCode = 1000;
    /**
     * Process-wide flag, so the flavor controller is created once across all activities until
     * resetInitialized clears it.
     */
    private static boolean initialized;
    /**
     * Static so it outlives the activity that set it. resumeSession consumes it once and clears
     * it.
     */
    private static DialogResponse pendingCallback;
    private CvActivityCallbacks host;
    private ControllerContext viewControllerRequest;
    private Handler handler;
    private Dialog dialog;
    /**
     * Always the top-level controller, never an intermediate one. Sub controllers read and write
     * dialog, pending result, finish-on-close and session-expired state through it.
     */
    private ActivityDialogController parent;
    private boolean destroyed = false;
    private boolean reloading;
    private ProgressDialog progressDialog;
    /**
     * Three states: null means no task has run through runOrDeferTask, true means the first run
     * happened, and false sends the user to login.
     */
    private Boolean pendingResult;
    private boolean sessionExpired;
    private boolean finishOnClose;

    /**
     * Constructor for Main Activity
     *
     * @param activity core object representing current Activity
     */
    public ActivityDialogController(CvActivityCallbacks activity, ControllerContext vcRequest) {
        host = activity;
        // The Handler binds to the Looper of the constructing thread, so every posted task below
        // runs on that thread.
        createHandler();
        viewControllerRequest = vcRequest;
        getHost().initProgressBar();
        if (getApp() != null) {
            getApp().setActivityProvider(getHost());
        }

        // The activity is registered only when it listens for dialog events and the view
        // controller can be resolved at construction time.
        if (activity instanceof ControllerListener && getViewController() != null) {
            getViewController().addListener((ControllerListener) activity);
        }
    }

    /**
     * Constructor for dialog sub activities
     *
     * @param root parent controller
     */
    public ActivityDialogController(ActivityDialogController root, ControllerContext vcRequest) {
        // Sub controllers reuse the root's activity and handler, so their posted tasks run on the
        // same thread as the root's.
        host = (CvActivityCallbacks) root.getActivity();
        handler = root.getHandler();
        viewControllerRequest = vcRequest;
        // getRoot flattens nested sub controllers, so delegation is never more than one hop.
        parent = root.getRoot();
    }

    public static void applySecureFlag(Activity activity) {
        // This only checks whether an application instance exists. If getInstance throws, the
        // window is left without FLAG_SECURE.
        try {
            ClientApplication.getInstance();
        } catch (RuntimeException ex) {
            return;
        }

        if (ClientApplication.getInstance().isThirdPartyBlocked()) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    static void resetInitialized() {
        initialized = false;
    }

    /**
     * Creates the flavor controller once, unless it has already been created.
     *
     * @param activity activity to create the controller for
     */
    static void initialize(Activity activity) {
        if (!initialized) {
            initialized = true;
            FlavorProvider.getInstance().createController(activity);
        }
    }

    public static int getAccentColor(Resources res) {
        return res.getColor(R.color.accent_color_light);
    }

    public static void setPendingCallback(DialogResponse callback) {
        pendingCallback = callback;
    }

    public static int getWarningColor(Resources res) {
        return res.getColor(R.color.warning_color_light);
    }

    public Activity getActivity() { return getHost().getActivity(); }

    private CvActivityCallbacks getHost() { return host; }

    /**
     * Gets the pending dialog if there is one.
     *
     * @return dialog
     */
    private Dialog getDialog() {
        return parent != null ? parent.getDialog() : dialog;
    }

    /**
     * Sets the pending dialog.
     *
     * @param dialog object to show
     */
    private void setDialog(Dialog dialog) {
        if (parent != null) {
            parent.setDialog(dialog);
        } else {
            this.dialog = dialog;
        }
    }

    /**
     * If the session should be expired when the activity is closed.
     *
     * @return true if the session should be expired
     */
    private boolean isFinishOnClose() {
        if (parent != null) {
            return parent.isFinishOnClose();
        }
        return finishOnClose;
    }

    /**
     * Sets if the session should be expired when the activity is closed.
     *
     * @param finishOnClose if the session should be expired
     */
    private void setFinishOnClose(boolean finishOnClose) {
        if (parent != null) {
            parent.setFinishOnClose(finishOnClose);
        } else {
            this.finishOnClose = finishOnClose;
        }
    }

    /**
     * Create task that does nothing.
     *
     * @param activity current activity
     * @return task that does nothing
     */
    public Runnable createNoOpTask(final Activity activity) {
        return new Runnable() {
            public void run() {
            }
        };
    }

    /**
     * Create task that will finish when run.
     *
     * @param activity to finish
     * @return task that will finish the activity when run.
     */
    public Runnable createFinishTask(final Activity activity) {
        return new Runnable() {
            public void run() {
                try {
                    activity.finish();
                } catch (Throwable t) {
                    AlertHelper.showError(t);
                }
            }
        };
    }

    public ControllerContext getViewControllerRequest() {
        return viewControllerRequest;
    }

    /**
     * The root controller for this controller subtree.
     * <p/>
     * Sub view controllers use this to get back to the root.
     *
     * @return top level controller
     */
    public ActivityDialogController getRoot() {
        return parent != null ? parent.getRoot() : this;
    }

    /**
     * Checks whether the application, the view controller handle or the view controller
     * for this controller is missing.
     *
     * @return true if the session is missing/inactive
     */
    public boolean isSessionMissing() {
        // Missing is the default. Any Throwable raised while resolving the handle or the view
        // controller is printed and leaves the result true.
        boolean result = true;

        if (getApp() != null && ClientApplication.hasInstance()) {
            try {
                if (getApp() != null && getViewControllerHandle() != null && getViewController() != null) {
                    result = false;
                }
            }
            catch (Throwable reason) {
                reason.printStackTrace();
            }
        }

        return result;
    }

    /**
     * If a task has already been run through {@link #runOrDeferTask}.
     *
     * @return true if there is a pending result
     */
    public boolean hasPendingResult() {
        return getPendingResult() != null;
    }

    /**
     * Gets the pending result.
     *
     * @return result or null
     */
    private Boolean getPendingResult() {
        return parent != null ? parent.getPendingResult() : pendingResult;
    }

    /**
     * Sets the pending result.
     *
     * @param pendingResult value
     */
    private void setPendingResult(Boolean pendingResult) {
        if (parent != null) {
            parent.setPendingResult(pendingResult);
        } else {
            this.pendingResult = pendingResult;
        }
    }


    /**
     * Access the app handle to communicate back to the server.
     *
     * @return handle
     */
    public String getViewControllerHandle() {
        return getViewControllerRequest().getViewControllerHandle();
    }


    /**
     * Handler used to post tasks.
     *
     * @return handler for running tasks
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Construct a new handler.
     */
    public void createHandler() {
        handler = new Handler();
    }

    /**
     * Dismisses any showing progress dialog.
     */
    public void dismissProgress() {
        Runnable task = new Runnable() {
            public void run() {
                // Both checks run when the posted task executes, not when dismissProgress is
                // called. A failing dismiss is ignored and the field is cleared anyway.
                if (progressDialog != null && !destroyed) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        // ignore
                    }
                    progressDialog = null;
                }
            }
        };
        getHandler().post(task);
    }

    /**
     * Shows an alert dialog with a message and icon.
     *
     * @param title   title of the dialog box
     * @param message message to display
     * @param icon    icon to display
     */
    public void showMessage(String title, final String message, final Drawable icon) {
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append(message);
        showAlertDialog(title, messageBuilder, icon);
    }

    /**
     * Shows an alert dialog with a message and icon. A continue button will be displayed and close the alert dialog.
     *
     * @param title   title of the dialog box
     * @param message message to display
     * @param icon    icon to display
     */
    public void showAlertDialog(final String title, final SpannableStringBuilder message, final Drawable icon) {
        if (!destroyed) {
            // Set before posting. While the alert is pending, handleClose expires the session
            // instead of just finishing the activity. Continue clears the flag again.
            setFinishOnClose(true);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setFinishOnClose(false);
                                    // Finishes whatever activity is currently registered with the
                                    // provider, which may not be this controller's activity.
                                    if (AlertHelper.isBusy()) {
                                        AndroidApplicationProvider.getInstance().getActivityProvider().getActivity().finish();
                                    } else if (isSessionExpired()) {
                                        handleClose();
                                    }
                                }
                            });
                    if (icon != null) {
                        builder.setIcon(icon);
                    }
                    if (message != null) {
                        builder.setMessage(message);
                    }
                    // The dialog must be stored before showDialog. The activity is expected to
                    // fetch it through takeDialog using the same request code.
                    setDialog(builder.create());
                    // Pre-increment gives every alert a fresh id. Activity caches managed dialogs
                    // per id, so reusing an id would reshow an old dialog.
                    getActivity().showDialog(++dialogRequestCode);
                }
            };
            getHandler().post(task);
        }
    }

    /**
     * Show the progress dialog if it is not showing.
     * Does nothing if the progress dialog is already shown.
     *
     * @param title   for the progress dialog
     * @param message for the progress dialog
     */
    public void showProgress(final String title, final String message) {
        // The field is assigned synchronously so a second call made before the task runs does not
        // create another dialog. Configuration and show are deferred to the handler thread.
        if (progressDialog == null && !destroyed) {
            progressDialog = new LockableProgressDialog(getActivity());

            Runnable task = new Runnable() {
                public void run() {
                    if (progressDialog == null) {
                        return;
                    }
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.progress_cell_3));
                    progressDialog.setCancelable(true);

                    progressDialog.show();
                }
            };
            getHandler().post(task);
        }
    }

    /**
     * Update the progress dialog attributes when already displayed. If the dialog is not there, this
     * will create it.
     *
     * @param title   for the progress dialog
     * @param message for the progress dialog
     * @return true if a new progress dialog was created
     */
    public boolean updateProgress(final String title, final String message) {
        // Captured at call time. The posted task may create the dialog later, and this return
        // value still reports true.
        final boolean needToCreateProgress = progressDialog == null;

        if (!destroyed) {
            Runnable task = new Runnable() {
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    if (progressDialog == null) {
                        progressDialog = new LockableProgressDialog(getActivity());
                        progressDialog.setIndeterminate(true);
                        progressDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.progress_cell_3));
                        progressDialog.setCancelable(true);
                    }
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    try {
                        progressDialog.show();
                    }
                    // Retry without the icon
                    catch (OutOfMemoryError ex) {
                        System.gc();
                        System.gc();
                        progressDialog.setIcon(null);
                        progressDialog.show();
                    }
                }
            };
            getHandler().post(task);
        }

        return needToCreateProgress;
    }

    /**
     * Shows a long toast message.
     *
     * @param message for the toast
     */
    public void showToast(String message) {
        showToastFor(message, Toast.LENGTH_LONG);
    }

    /**
     * Shows a toast message for a given length of time.
     *
     * @param message for the toast
     * @param length  of time to show the toast
     */
    public void showToastFor(final String message, final int length) {
        Runnable task = new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), message, length).show();
            }
        };
        getHandler().post(task);
    }

    /**
     * Call when activity is closing to expire session or just end activity.
     */
    public void handleClose() {
        // When finish-on-close is set, the session is only marked expired and the activity is not
        // finished here.
        if (isFinishOnClose()) {
            expireSession();
        } else {
            getActivity().finish();
        }
    }

    /**
     * If the view controller is for a settings screen.
     *
     * @return true if represents a settings form
     */
    public boolean isSettingsScreen() {
         String contextString = getViewControllerRequest().getContextString();
        // Plain substring match, so any context string containing this text counts as a settings
        // screen.
        return contextString != null && contextString.contains("OptionsFormActivity:settings");
    }

    /**
     * Acquires and clears the dialog if the request code matches.
     *
     * @param requestCode to match
     * @return dialog or null
     */
    Dialog takeDialog(int requestCode) {
        Dialog dialog = null;
        // Only the most recent request code matches. The dialog is cleared on hand-over, so a
        // second take returns null.
        if (requestCode == dialogRequestCode) {
            dialog = getDialog();
            setDialog(null);
        }
        return dialog;
    }

    /**
     * Builds the context menu actions for the given menu.
     *
     * @param menuDef in context
     * @return list of menu items
     */
    public List<ServerAction> buildContextMenuItems(MenuDef menuDef, String recordId, boolean isPresentForEdit) {
        List<ServerAction> result = new ArrayList<ServerAction>();
        if (menuDef != null) {
            // A CONTEXT_MENU folder supplies the items on its own
            for (MenuDef subMenu : menuDef.getMenuDefs()) {
                // A CONTEXT_MENU folder replaces everything collected so far with its own items.
                // Scanning stops there, so later siblings are ignored.
                if (subMenu.getActionId() == null && subMenu.getName().equals("CONTEXT_MENU")) {
                    List<ServerAction> subResult = buildContextMenuItems(subMenu, recordId, isPresentForEdit);
                    if (subResult != null) {
                        result = subResult;
                    }
                    break;
                }
                if (subMenu.isShowOnMenu()) {
                    ServerAction action = new ServerAction(subMenu, getViewControllerHandle(), recordId);
                    boolean isExcluded = NameFilter.isExcluded(subMenu);
                    // Only entries with an action id that the flavor allows are kept. Folders are
                    // never added as actions.
                    if (FlavorProvider.getInstance().isAllowed(action) && subMenu.getActionId() != null) {
                        // An item is kept when isPresentForEdit equals isExcluded. Edit mode lists
                        // only excluded items, and otherwise only non-excluded ones.
                        if (isPresentForEdit && isExcluded) {
                            result.add(action);
                        } else if (!isPresentForEdit && !isExcluded) {
                            result.add(action);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the task with progress the first time; afterwards starts the login activity if the
     * pending result is false.
     */
    public void runOrDeferTask(final Runnable todo, Runnable onDoneTask, String title, String message) {
        // The first call runs the task. Later calls do nothing while the result is true.
        if (!hasPendingResult()) {
            if (title == null) {
                AlertHelper.runWithProgress(todo, null);
            } else {
                AlertHelper.runWithProgress(todo, null, title, message);
            }
            if (onDoneTask != null) {
                // Runs right after runWithProgress returns.
                onDoneTask.run();
            }
            // Set last, so if the task start or onDoneTask throws, the result stays null and the
            // next call runs the task again.
            setPendingResult(true);
        } else if (!getPendingResult()) {
            try {
                // If login cannot be started, the activity is finished.
                getApp().startLoginActivity();
            } catch (Throwable t) {
                t.printStackTrace();
                getActivity().finish();
            }
        }
    }

    public void markDestroyed() {
        // Set first, so later show, alert and update calls return without posting anything.
        destroyed = true;

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                // ignore
            }
        }
        progressDialog = null;
    }

    /**
     * Reapplies styles and, if allowed, reopens the pending dialog or handles a lost session.
     *
     * @param canReload if the session may be checked and the pending dialog reopened
     */
    public void resumeSession(boolean canReload) {
        // Cleared on every resume. It becomes true only while a pending callback is being
        // reopened, and is reset if that open fails.
        reloading = false;
        // Re-registers this host, since another activity may have become the provider while this
        // one was paused.
        getApp().setActivityProvider(getHost());
        applyActionBarStyle();
        applyTabLayoutStyle();

        if (canReload) {
            // Priority order: busy or locally timed out first, then a list that asks to close,
            // then a pending callback.
            if (AlertHelper.isBusy() || isLocalSessionTimedOut()) {
                getHost().handleSessionNotFound();
            }
            else if (getViewController() instanceof LegacyListModel && ((LegacyListModel) getViewController()).canClose()) {
                handleClose();
            }
            else if (pendingCallback != null) {
                reloading = true;
                // Copied into a local and the static is cleared before the task runs, so a
                // callback is reopened at most once even if opening fails.
                final DialogResponse callback = pendingCallback;
                Runnable openTask = new Runnable() {
                    public void run() {
                        try {
                            ClientApplication.getInstance().openDialogFor(callback);
                        } catch (Exception ex) {
                            reloading = false;
                            AlertHelper.showError(ex);
                        }
                    }
                };
                pendingCallback = null;
                AlertHelper.runWithProgress(openTask, AlertHelper.buildingMessage, AlertHelper.transferMessage);
            }
        }
    }

    private boolean isSessionExpired() {
        return parent != null ? parent.isSessionExpired() : sessionExpired;
    }

    private void expireSession() {
        if (parent != null) {
            parent.expireSession();
        } else {
            sessionExpired = true;
        }
    }

    void applyActionBarStyle() {
        Activity activity = getHost().getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                GlobalGML.applyActionBarStyle(actionBar);
            }
        }
    }

    void applyTabLayoutStyle() {
        Activity activity = getHost().getActivity();
        if (activity instanceof TabLayoutHost) {
            TabLayout tabLayout = ((TabLayoutHost) activity).getTabLayout();
            ViewGroup tabContentContainer = ((TabLayoutHost) activity).getContentContainer();
            if (tabLayout != null) {
                GlobalGML.applyTabLayoutStyle(tabLayout, tabContentContainer);
            }
        }
    }

    public boolean isReloading() {
        // The flag is kept on the root, so sub controllers report the root's reload state.
        return getRoot() == this ? reloading : getRoot().isReloading();
    }

    public Dialog2 getViewController() {
        // May return null. The miss is logged and callers must handle null.
        Dialog2 viewController = getViewControllerHandle() == null ? null : getSessionManager().getDialog(getViewControllerHandle());
        if (viewController == null) {
            AppLog.logDebug("View controller not found for viewControllerHandle: " + getViewControllerHandle());
        }
        return viewController;
    }

    protected ClientApplication getSessionManager() {
        return ClientApplication.getInstance();
    }

    protected AndroidApplicationProvider getApp() {
        return AndroidApplicationProvider.getInstance();
    }

    boolean isLocalSessionTimedOut() {
        boolean localTimeOut = false;
        // A last-activity time of zero or less means nothing has been recorded, and then there is
        // never a timeout.
        if (JsonCall.getLastCallTime() > 0) {
            // Minutes to milliseconds. For example, 30 minutes is 1,800,000 ms, so an idle time of
            // 1,900,000 ms counts as timed out.
            long localTimeout = (getSessionManager().getClientTimeoutMinutes() * 60) * 1000;
            long idleTimeDelta = new Date().getTime() - JsonCall.getLastCallTime();
            localTimeOut = idleTimeDelta > localTimeout;
            AppLog.logDebug(String.format("Local session time out check idleTime(%d) > localTimeout(%d) = %s", idleTimeDelta, localTimeout, localTimeOut));
        }
        return localTimeOut;
    }

    /**
     * Finishes this controller's activity at once, whatever close handling is pending.
     */
    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * Leaves this screen for the one below it. Callers may be on a worker thread, so the close
     * runs through the handler.
     */
    public void returnToPrevious() {
        getHandler().post(new Runnable() {
            public void run() {
                handleClose();
            }
        });
    }

    /**
     * Ends a side flow started from logon (password change, authentication challenge). Its
     * controller is not closed: closing would reopen the previous dialog, while the flow has
     * already moved on to the launcher or back to logon.
     */
    public void closeFlow() {
        handleClose();
    }

    /**
     * Ends the server session and goes back to the logon screen. A session the server no longer
     * knows does not stop the sign out. The client's navigation state is left to the next logon,
     * since the screen that signs out reads its controller until it has finished.
     */
    public void signOut() {
        Runnable signOutTask = new Runnable() {
            public void run() {
                try {
                    getSessionManager().closeSession();
                } catch (Throwable t) {
                    AppLog.logDebug("Sign out, session not closed: " + t);
                }
                // Runs a logon controller, whose activity is started with CLEAR_TOP.
                getApp().resetNavigation();
            }
        };
        AlertHelper.runWithProgress(signOutTask, createFinishTask(getActivity()), "Sign out", AlertHelper.transferMessage);
    }

    /**
     * Closes the active page: its view controller, unless closed already, and then this screen.
     */
    public void closeActive() {
        Dialog2 viewController = getViewController();
        if (viewController != null && !viewController.isClosed()) {
            viewController.close();
        }
        handleClose();
    }

    /**
     * Closes this navigation, as closeActive does (used by the editor panes).
     */
    public void close() {
        closeActive();
    }

    /**
     * @return true if the view controller is gone or closed
     */
    public boolean isClosed() {
        Dialog2 viewController = getViewController();
        return viewController == null || viewController.isClosed();
    }

    /**
     * @return true while the activity is finishing or the session is marked expired
     */
    public boolean isClosing() {
        return getActivity().isFinishing() || isSessionExpired();
    }

    /**
     * @return true if a close waits behind an alert, or the server marked the dialog (or a child)
     * destroyed, so it must be closed
     */
    public boolean hasPendingClose() {
        return isSessionExpired() || (getViewController() instanceof LegacyListModel && ((LegacyListModel) getViewController()).canClose());
    }

    /**
     * @return true while a pending dialog is being reopened or the activity is finishing
     */
    public boolean isTransitioning() {
        return isReloading() || getActivity().isFinishing();
    }

    /**
     * The settings screen of an options form is modal: it closes after a save.
     *
     * @return true if this controller belongs to a modal screen
     */
    public boolean isModal() {
        return isSettingsScreen();
    }

    /**
     * The record being edited in this pane: the record of the editor controller found under the
     * model handle of the request. Its resetEditor() drops the pending edits.
     *
     * @return editable record or null
     */
    public EditableRecord getEditSession() {
        Dialog2 viewController = getViewController();
        if (viewController instanceof LegacyListModel) {
            BaseController controller = ((LegacyListModel) viewController).getChildControllerByName(getViewControllerRequest().getModelHandle());
            if (controller instanceof EditorController) {
                return ((EditorController) controller).getEditableRecord();
            }
        }
        return null;
    }

    /**
     * Shows a message, such as the message of a save result, on the current activity.
     *
     * @param message to show
     */
    public static void showMessage(String message) {
        AndroidApplicationProvider.getInstance().getActivityProvider().getUtil().showMessage("Message", message, null);
    }
}
