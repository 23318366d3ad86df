package com.app.client.core.session.errors;

import com.app.core.ClientException;
import com.client.app.core.control.dialog.SessionErrors;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.model.ServerException;

/**
 * Turns a lost server session into the front activity's session-not-found handling.
 */
public class SessionErrorHandler {

    /**
     * True when e carries a server response saying the session expired or was not found; the
     * activity in front then handles the lost session. Any other error is left to the caller.
     */
    public static boolean handleSessionTimeout(Exception e) {
        if (e instanceof ClientException) {
            ServerException error = ((ClientException) e).getServerResponse();
            if (SessionErrors.isSessionExpiredError(error) || SessionErrors.isSessionNotFoundError(error)) {
                AndroidApplicationProvider.getInstance().getActivityProvider().handleSessionNotFound();
                return true;
            }
        }
        return false;
    }

}
