/*
 * Tracks the lifecycle of one dialog: a view created lazily or set up front, a one-time open flag,
 * and a one-time close that notifies registered listeners and then asks the application to open
 * the workbench for this dialog's id. Server replies pass through checkResponse, which flags a
 * pending login for expired or missing sessions and turns a missing server-side dialog model into
 * an AppException after onError has run.
 */
package com.client.app.core.control.dialog;

import com.eldato.model.DialogReply;
import com.app.core.AppException;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ErrorReporter;
import com.eldato.android.AndroidApplicationProvider;
import com.client.app.core.view.DialogDefinition;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Dialog2 {

    private boolean closed = false;
    /**
     * Holds no duplicates, and close sets it to null, so listeners can only be added before the
     * dialog closes.
     */
    private List<ControllerListener> listeners = new ArrayList<ControllerListener>();
    private boolean opened = false;

    public void addListener(ControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public ClientApplication getSession() {
        return ClientApplication.getInstance();
    }

    public void close() {
        // The closed flag turns repeat calls into no-ops, so listeners are notified and the
        // workbench opened at most once.
        if (isClosed()) return;

        markClosed();

        for (ControllerListener listener : listeners) {
            listener.onControllerClosing();
        }
        listeners = null;
        getSession().openWorkbench(getDialogId());
    }

    public boolean isClosed() {
        return closed;
    }

    public ErrorReporter getConnection() {
        return ClientApplication.getInstance().getErrorHandler();
    }

    public boolean isOpened() {
        return this.opened;
    }

    public void display() throws ClientException {
        getConnection().showError(getView());
    }

    public DialogDefinition getView() {
        // Built on first access, but the base createView throws, so subclasses either override it
        // or call setView beforehand, as the pane and reference controllers do.
        if (view == null) {
            setView(createView());
        }
        return view;
    }

    public void setView(DialogDefinition view) {
        this.view = view;
    }


    private DialogDefinition view;
    private String dialogId;

    public Dialog2(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getTitle() {
        return "Title";
    }

    public void open() throws ClientException, JSONException, IOException {
        getView().execute();
        // Set only after execute returns, so if execute throws the dialog stays unopened.
        opened = true;
    }

    /**
     * Makes the dialog fetch its data again when it is next shown; every pane reloads on resume.
     */
    public void reload() {
        AndroidApplicationProvider.getInstance().markCacheCutoff();
    }

    /**
     * Reloads every open dialog of the session.
     */
    public void reloadAll() {
        getSession().reloadDialogs();
    }

    protected DialogDefinition createView() {
        throw new RuntimeException("newView not allowed for " + getClass().getName());
    }

    protected void onError(DialogReply reply) {
    }

    private void markClosed() {
        closed = true;
    }



    public void checkResponse(DialogReply response) throws ClientException {
        // Expired and missing sessions only flag a pending login and do not throw here; the
        // model-not-found case calls onError first, so subclasses can mark their state before the
        // exception leaves.
        if (SessionErrors.isSessionExpired(response)) {
            getSession().markLoginPending();
        } else if (SessionErrors.isSessionNotFound(response)) {
            getSession().markLoginPending();
        } else if (SessionErrors.isDialogModelNotFoundResponse(response)) {
            onError(response);
            throw new AppException("The server-side window handler has been unexpectedly closed.", response.getException(), response.getException().getStackTrace());
        }
        if (response.getException() != null) {
            ClientException.fromResponse(response.getException());
        }

    }
}
