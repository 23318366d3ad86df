/*
 * Per-session connection data: a non-null SystemContext with host URL and call path, a non-null
 * session handle, and an optional client type. AbstractJsonService builds context requests from it
 * and sends the client type as the client id, while service calls pass the handle as the
 * sessionHandle parameter. Its JSON form is just the handle string.
 */
package com.eldato.model;

/**
 * Class which holds the basic information necessary to communicate with the
 * server
 * 
 * 
 */
public class SessionContext extends WsObject {

    private String sessionHandle;
    private String clientType;
    private SystemContext systemContext;

    /**
     * The null checks fail fast, so requests are never built without a host or a handle. A null
     * client type is stored as is, and toString then prints handle-null.
     */
    SessionContext(SystemContext systemContext, String pHandle, String pClientType) {

        if (systemContext == null) {
            throw new IllegalArgumentException("pSystemContext cannot be null.");
        }
        if (pHandle == null) {
            throw new IllegalArgumentException("pValue cannot be null.");
        }
        this.setSystemContext(systemContext);
        this.setSessionHandle(pHandle);
        // pClientType may be null
        this.setClientType(pClientType);
    }

    public final SystemContext getSystemContext() {
        return this.systemContext;
    }

    private void setSystemContext(SystemContext systemContext) {
        this.systemContext = systemContext;
    }

    public final String getSessionHandle() {
        return this.sessionHandle;
    }

    private void setSessionHandle(String pValue) {
        this.sessionHandle = pValue;
    }

    public final String getClientType() {
        return this.clientType;
    }

    private void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        return getSessionHandle() + "-" + getClientType();
    }

    @Override
    Object toJsonObject() {
        return getSessionHandle();
    }
}
