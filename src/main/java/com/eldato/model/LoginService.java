package com.eldato.model;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONException;

public class LoginService extends ServiceBase {

    /**
     * Single instance, created eagerly when the class loads.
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

    /**
     * Builds a new request on every call, so no request state is shared between calls.
     */
    final public TenantResult resolveTenantAssignment(String url, String tenantId)
            throws JSONException, IOException {
        ServiceRequest svcReq = this.createRequest(url);
        svcReq.setMethod("resolveTenantAssignment");
        svcReq.addParameter("tenantId", tenantId);
        JSONObject resp = svcReq.execute();

        return new TenantResult(resp);
    }

    /**
     * Sends the six values as named parameters of the "login" method. Any parameter may be passed
     * as given, including null.
     */
    final public LoginResult login(String url, String clientType, String tenantId,
            String userId, String password, String clientVersion) throws JSONException,
            IOException {
        ServiceRequest svcReq = this.createRequest(url);
        svcReq.setMethod("login");
        svcReq.addParameter("clientType", clientType);
        svcReq.addParameter("tenantId", tenantId);
        svcReq.addParameter("userId", userId);
        svcReq.addParameter("password", password);
        svcReq.addParameter("clientVersion", clientVersion);
        JSONObject resp = svcReq.execute();

        return new LoginResult(resp);
    }


}
