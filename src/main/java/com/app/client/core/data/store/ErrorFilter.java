package com.app.client.core.data.store;

import com.eldato.model.CommunicationAbortedException;

/**
 * Decides which failures of a background fetch are not shown to the user.
 */
public class ErrorFilter {

    /**
     * A call the user cancelled is no error: JsonCall aborts queued calls with
     * CommunicationAbortedException and the transport fails the running one with "Request
     * cancelled by user.".
     */
    public static boolean isIgnorable(Exception e) {
        return e instanceof CommunicationAbortedException || "Request cancelled by user.".equals(e.getMessage());
    }

}
