package com.app.core;

import com.eldato.model.Message;

/**
 * A ClientException subtype. The message-only constructor leaves details null.
 */
public class AppException extends ClientException {

    public AppException(String message) {
        super(message, null);
    }

    public AppException(String message, Message serverResponse, String details) {
        super(message, serverResponse, details);
    }
}
