/*
 * Holds the numeric handle of a server-side dialog together with its session, and turns both back
 * into the WSDialogHandle JSON object that the service calls send as their dialogHandle parameter.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentKey extends WsObject {
    
    private int handleValue;
    private SessionContext sessionHandle;

    ComponentKey(SessionContext sessionHandle, JSONObject jsonObjectValue)
        throws JSONException {
        setSessionHandle(sessionHandle);
        // getInt throws JSONException when handleValue is absent or not a number.
        setHandleValue(jsonObjectValue.getInt("handleValue"));
    }

    public final int getHandleValue() {
        return handleValue;
    }

    private void setHandleValue(int handleValue) {
        this.handleValue = handleValue;
    }

    public final SessionContext getSessionHandle() {
        return sessionHandle;
    }

    private void setSessionHandle(SessionContext sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    @Override
    Object toJsonObject() throws JSONException {
        JSONObject dialogHandleValue = new JSONObject();
        dialogHandleValue.put("WS_OTYPE", (Object) "WSDialogHandle");
        dialogHandleValue.put("handleValue", getHandleValue());
        // The session is nested as its own JSON form, so a key whose session is null throws
        // NullPointerException here.
        dialogHandleValue.put("sessionHandle", getSessionHandle().toJsonObject());
        return dialogHandleValue;
    }
}
