package com.app.core;

import com.eldato.sdk.client.api.model.FormService;
import com.eldato.model.LoginService;
import com.eldato.model.QueryService;
import com.eldato.sdk.client.api.model.RequestService;
import com.eldato.sdk.client.api.model.SessionService;

/**
 * Created eagerly at class load. Each getter fetches the library singleton at call time rather
 * than caching it, so replacements are picked up.
 */
public class ServiceLocator {

    //  Implement as a singleton
    private static ServiceLocator instance = new ServiceLocator();

    public final static ServiceLocator getInstance() {
        return ServiceLocator.instance;
    }

    public SessionService getSessionService() {
        return SessionService.getInstance();
    }

    public LoginService getServerService() {
        return LoginService.getInstance();
    }

    public QueryService getBrandingService() {
        return QueryService.getInstance();
    }

    public RequestService getRequestService() {
        return RequestService.getInstance();
    }

    public FormService getFormService() {
        return FormService.getInstance();
    }

}
