/*
 * A checked exception that carries a user message, an optional server response and optional detail
 * text, with two static factories that build one and throw it. fromException turns any exception
 * into message lines through the application singleton, joins them, and stores the printed stack
 * trace as the details. fromResponse copies a server error's message and its stack-trace text.
 */
package com.app.core;

import com.eldato.model.ServerException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class ClientException extends Exception {

    private ServerException serverResponse;
    private String details;

    public ClientException(String message) {
        this(message, null);
    }

    public ClientException(String message, String details) {
        super(message);
        this.details = details;
    }

    public ClientException(String message, ServerException serverResponse, String details) {
        super(message);
        this.serverResponse = serverResponse;
        this.details = details;
    }

    /**
     * Never returns normally: it always ends by throwing, so callers can treat a call as a throw
     * statement.
     */
    public static void fromException(Exception e) throws ClientException {
        System.out.println(Arrays.toString(e.getStackTrace()));
        String[] lines = ClientApplication.getInstance().toMessageLines(e);
        String message = ClientException.joinLines(lines);
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        throw new ClientException(message, trace.toString());
    }

    public static void fromResponse(ServerException serverResponse) throws ClientException {
        System.out.println(serverResponse.getStackTrace());
        String message = serverResponse.getMessage();
        // A null or empty server message is replaced, so the thrown exception always has text.
        if (message == null || message.length() == 0)
            message = "Server Exception";
        throw new ClientException(message, serverResponse, serverResponse.getStackTrace());
    }

    /**
     * Puts a newline only between entries, so two lines a and b become a, newline, b. Leading
     * empty entries add no separator, and an empty array gives null rather than an empty string.
     */
    private static String joinLines(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(lines[i]);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public String getDetails() {
        return details;
    }

    public ServerException getServerResponse() {
        return serverResponse;
    }
}
