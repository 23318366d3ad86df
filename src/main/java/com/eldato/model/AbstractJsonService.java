/*
 * Shared base for the singleton service classes. It stores the service name and reads an optional
 * logger level from a system property during construction. It builds JsonCall objects in one of
 * two ways: from a bare host URL, using the fixed protocol name as the call path, or from a
 * SessionContext, whose SystemContext supplies the host URL and call path and whose client type
 * becomes the call's client id. Subclasses set the method and parameters on the returned call and
 * then perform it.
 */
package com.eldato.model;

/**
 * Base class for the services that build JSON calls to the server.
 */
public abstract class AbstractJsonService {

    private String serviceName;

    public static final String getProtocolName() {
        return "soi-json-v02";
    }

    AbstractJsonService(String pServiceName) {
        setServiceName(pServiceName);
        
        // A missing property leaves the log level untouched. A non-numeric value makes parseInt
        // throw NumberFormatException, which the catch turns into a console message, so
        // construction still succeeds.
        try {
            String strLevel = System.getProperty("com.eldato.soi.v02.connector.json.LoggerLevel");
            if (strLevel != null) {
                int level = Integer.parseInt(strLevel);
                ClientConfig.setLogLevel(level);
            }
        } catch ( Exception ex ) {
            System.out.println("Error while setting logger level: " + ex.toString());
        }
    }

    public final String getServiceName() {
        return serviceName;
    }

    private void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Used before a session exists. The call path is the protocol name, which is the same call
     * path SessionService later stores in the SystemContext it builds, so later context requests
     * go to the same path.
     */
    protected final JsonCall newRequest(final String hostUrl) {
        return new JsonCall(hostUrl, getProtocolName(), getServiceName());
    }

    protected final JsonCall newRequestWithPath(final String hostUrl, String pCallPath) {
        return new JsonCall(hostUrl, pCallPath, getServiceName());
    }

    /**
     * The key's getSessionHandle result is passed where a SessionContext is expected, and the
     * request is built from it exactly as in newContextRequest.
     */
    protected final JsonCall newRequestFor(ComponentKey pKey) {
        return newContextRequest(pKey.getSessionHandle());
    }

    protected final JsonCall newContextRequest(SessionContext sessionContext) {

        SystemContext systemContext = sessionContext.getSystemContext();
        final JsonCall jsonCall = newRequestWithPath(systemContext.getHostUrl(), systemContext.getCallPath());
        jsonCall.setClientId(sessionContext.getClientType());
        return jsonCall;
    }

}
