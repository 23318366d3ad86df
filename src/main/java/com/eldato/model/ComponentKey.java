package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Handle for a dialog within a session, serialized as the dialogHandle parameter of the service
 * calls.
 */
public class ComponentKey extends WsObject {
    
    private int handleValue;
    private SessionContext sessionHandle;

    ComponentKey(SessionContext sessionHandle, c_2 jsonObjectValue)
        throws b_2 {
        setSessionHandle(sessionHandle);
        setHandleValue(jsonObjectValue.d("handleValue"));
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

    /**
     * Tagged as WSDialogHandle; the session handle must be non-null or serialization throws
     * NullPointerException.
     */
    @Override
    Object toJsonObject() throws b_2 {
        c_2 dialogHandleValue = new c_2();
        dialogHandleValue.a("WS_OTYPE", (Object) "WSDialogHandle");
        dialogHandleValue.b("handleValue", getHandleValue());
        dialogHandleValue.a("sessionHandle", getSessionHandle().toJsonObject());
        return dialogHandleValue;
    }
}
