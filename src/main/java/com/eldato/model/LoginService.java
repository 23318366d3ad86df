/*
 * Exposes two remote calls, tenant resolution and login, through one shared instance created in a
 * static initializer. Each call builds a JsonCall for the given URL, sets the method name and the
 * named parameters, performs it, and wraps the returned JSON in a result object.
 */
package com.eldato.model;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONException;

public class LoginService extends ServiceBase {

    /**
     * Created once when the class loads; the private constructor keeps it the only instance.
     */
    private static final LoginService instance;

    static {
        instance = new LoginService("LoginService");
    }

    private LoginService(String name) {
        super(name);
    }

    final public static LoginService getInstance() {
        return instance;
    }

    final public TenantResponse resolveTenantAssignment(String url, String tenantId)
            throws JSONException, IOException {
        JsonCall svcReq = this.newRequest(url);
        svcReq.setMethod("resolveTenantAssignment");
        svcReq.setParam("tenantId", tenantId);
        JSONObject resp = svcReq.perform();

        return new TenantResponse(resp);
    }

    final public LoginResult login(String url, String clientType, String tenantId,
            String userId, String password, String clientVersion) throws JSONException,
            IOException {
        JsonCall svcReq = this.newRequest(url);
        svcReq.setMethod("login");
        svcReq.setParam("clientType", clientType);
        svcReq.setParam("tenantId", tenantId);
        svcReq.setParam("userId", userId);
        svcReq.setParam("password", password);
        svcReq.setParam("clientVersion", clientVersion);
        // An IOException or JSONException here passes to the caller, and no LoginResult is built.
        JSONObject resp = svcReq.perform();

        return new LoginResult(resp);
    }


}
