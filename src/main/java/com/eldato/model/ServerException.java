package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.List;

/**
 * Error reported by the server; fields whose key check fails stay null.
 */
public class ServerException extends WsObject {

    private ServerException cause;
    private String iconName;
    private String message;
    private String name;
    private String stackTrace;
    private String title;
    private List<UserMessage> userMessages;

    /**
     * message is read without a key check, unlike the other fields.
     */
    ServerException(c_2 jsonObjectValue) throws b_2 {
        if (jsonObjectValue.i("iconName")) {
            setIconName(jsonObjectValue.h("iconName"));
        }
        setMessage(jsonObjectValue.m("message"));
        if (jsonObjectValue.i("name")) {
            setName(jsonObjectValue.h("name"));
        }
        if (jsonObjectValue.i("stackTrace")) {
            setStackTrace(jsonObjectValue.h("stackTrace"));
        }
        if (jsonObjectValue.i("title")) {
            setTitle(jsonObjectValue.h("title"));
        }
        if (jsonObjectValue.i("userMessages")) {
            final c_2 jsonUserMessages = jsonObjectValue.f("userMessages");
            // User messages come from the "values" member of the userMessages object.
            setUserMessages(PropertyCodec.jsonToRefList(jsonUserMessages.e("values")));
        }
        // The cause is parsed recursively, so the chain is as deep as the JSON nesting.
        if (jsonObjectValue.i("cause")) {
            setCause(new ServerException(jsonObjectValue.f("cause")));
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
