/*
 * Singleton that issues workbench calls for an existing session. Each method builds a context
 * request from the SessionContext and names the server method. It passes the session handle, plus
 * the workbench and action ids for a launch action, then performs the call and wraps the JSON
 * reply in the matching reply type. The SessionContext must be non-null, since it is dereferenced
 * to build the call.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;

/**
 * Builds and performs the workbench related calls to the server.
 */
public class WorkbenchService extends AbstractJsonService {

    private static final WorkbenchService INSTANCE = new WorkbenchService("WorkbenchService");

    public static final WorkbenchService getInstance() {
        return INSTANCE;
    }

    private WorkbenchService(String pServiceName) {
        super(pServiceName);
    }

    public ApplicationWindow getApplicationWindowDef(final SessionContext sessionContext)
            throws JSONException, IOException {

        final JsonCall jsonCall = this.newContextRequest(sessionContext);
        jsonCall.setMethod("getApplicationWindowDef");
        jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
        final JSONObject noValue = jsonCall.perform();
        return new ApplicationWindow(sessionContext, noValue);
    }

    public WorkbenchResponse getLimitedAccessWorkbench(final SessionContext sessionContext)
            throws JSONException, IOException {

        final JsonCall jsonCall = this.newContextRequest(sessionContext);
        jsonCall.setMethod("getLimitedAccessWorkbench");
        jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
        final JSONObject noValue = jsonCall.perform();
        return new WorkbenchResponse(sessionContext, noValue);
    }

    /**
     * The ids are sent as given, and the reply is wrapped in ErrorOrRedirect rather than a
     * payload-carrying type.
     */
    public ErrorOrRedirect performLaunchAction(final SessionContext sessionContext, final String workbenchId,
            String actionId) throws JSONException, IOException {

        final JsonCall jsonCall = this.newContextRequest(sessionContext);
        jsonCall.setMethod("performLaunchAction");
        jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
        jsonCall.setParam("workbenchId", workbenchId);
        jsonCall.setParam("actionId", actionId);
        final JSONObject noValue = jsonCall.perform();
        return new ErrorOrRedirect(sessionContext, noValue);
    }

}
