package com.eldato.android;

import com.app.core.ErrorReporter;
import com.app.client.core.ui.ErrorInfo;
import com.eldato.model.ServerException;

/**
 * Routes ErrorReporter callbacks to AlertHelper: reported and logged errors, server messages and
 * alerts go to its display calls, and background work goes to its progress runner. showError is
 * the only callback that does nothing.
 */
public class ErrorHandlerAdapter implements ErrorReporter {

    @Override
    public void showError(ErrorInfo errorInfo) {
        // intentionally ignored
    }

    @Override
    public void reportError(Throwable error) {
        AlertHelper.showError(error);
    }

    @Override
    public void logError(String message, Throwable error) {
        AlertHelper.showError(message, error);
    }

    @Override
    public void showMessage(String message, ServerException messageType) {
        // The ServerException goes through the same showError overload used for logged errors,
        // with the message first.
        AlertHelper.showError(message, messageType);
    }

    @Override
    public void showAlert(String title, String body) {
        AlertHelper.showAlert(title, body);
    }

    @Override
    public void runInBackground(final Runnable r) {
        // The runnable is handed to the progress runner rather than started on a thread here.
        AlertHelper.runWithProgress(r);
    }

    @Override
    public void runWithMessage(final Runnable r, String title, String message) {
        AlertHelper.runWithProgress(r, title, message);
    }

}
