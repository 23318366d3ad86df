/*
 * Parses a server error reply into its message and its optional name, title, icon name, stack
 * trace and user messages. It follows a nested cause object recursively, so a chain of causes
 * becomes a chain of ServerException objects as deep as the JSON nesting.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;

public class ServerException extends WsObject {

    private ServerException cause;
    private String iconName;
    private String message;
    private String name;
    private String stackTrace;
    private String title;
    private List<UserMessage> userMessages;

    ServerException(JSONObject jsonObjectValue) throws JSONException {
        if (jsonObjectValue.has("iconName")) {
            setIconName(jsonObjectValue.getString("iconName"));
        }
        // optString returns an empty string when message is absent or null, so getMessage is never
        // null after parsing; the other text fields stay null when their keys are missing.
        setMessage(jsonObjectValue.optString("message"));
        if (jsonObjectValue.has("name")) {
            setName(jsonObjectValue.getString("name"));
        }
        if (jsonObjectValue.has("stackTrace")) {
            setStackTrace(jsonObjectValue.getString("stackTrace"));
        }
        if (jsonObjectValue.has("title")) {
            setTitle(jsonObjectValue.getString("title"));
        }
        if (jsonObjectValue.has("userMessages")) {
            final JSONObject jsonUserMessages = jsonObjectValue.getJSONObject("userMessages");
            // Only the values array of userMessages is read, and its list type is not checked.
            setUserMessages(PropertyCodec.jsonToRefList(jsonUserMessages.getJSONArray("values")));
        }
        if (jsonObjectValue.has("cause")) {
            // A level without a cause key ends the chain with a null cause.
            setCause(new ServerException(jsonObjectValue.getJSONObject("cause")));
        }
    }

    private void setCause(ServerException cause) {
        this.cause = cause;
    }

    private void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public final String getMessage() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    public final String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public final String getStackTrace() {
        return stackTrace;
    }

    private void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public final String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public final List<UserMessage> getUserMessages() {
        return this.userMessages;
    }

    private void setUserMessages(List<UserMessage> userMessages) {
        this.userMessages = userMessages;
    }
}
