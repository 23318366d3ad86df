/*
 * Subclass of ClientException with no state of its own; both constructors forward the message,
 * server response and details unchanged.
 */
package com.app.core;

import com.eldato.model.ServerException;

public class AppException extends ClientException {

    public AppException(String message) {
        super(message, null);
    }

    public AppException(String message, ServerException serverResponse, String details) {
        super(message, serverResponse, details);
    }
}
