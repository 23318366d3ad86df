/*
 * Receives the user-facing messages and failures raised by ClientApplication, which calls
 * reportError when reshowing a previous dialog fails and showMessage with the title "Error" for
 * server errors.
 */
package com.app.core;

import com.app.client.core.ui.ErrorInfo;
import com.eldato.model.ServerException;

public interface ErrorReporter {

    public void showError(ErrorInfo info);

    public void runInBackground(final Runnable targetRunnable);

    public void runWithMessage(final Runnable targetRunnable, final String title, final String message);

    public void showMessage(final String title, final ServerException msg);

    public void showAlert(String title, String message);

    public void logError(String tag, Throwable e);

    public void reportError(Throwable e);

}
