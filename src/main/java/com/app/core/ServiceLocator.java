/*
 * Eagerly created single point of access to the service layer. Each getter returns getInstance()
 * of one service type, so all callers share those instances. ClientApplication logs on through
 * getServerService, makes session calls through getRequestService and runs launch actions through
 * getFormService.
 */
package com.app.core;

import com.eldato.model.WorkbenchService;
import com.eldato.model.LoginService;
import com.eldato.model.QueryService;
import com.eldato.model.SessionService;
import com.eldato.model.EditorService;

public class ServiceLocator {

    //  Implement as a singleton
    private static ServiceLocator instance = new ServiceLocator();

    public final static ServiceLocator getInstance() {
        return ServiceLocator.instance;
    }

    public EditorService getSessionService() {
        return EditorService.getInstance();
    }

    public LoginService getServerService() {
        return LoginService.getInstance();
    }

    public QueryService getBrandingService() {
        return QueryService.getInstance();
    }

    public SessionService getRequestService() {
        return SessionService.getInstance();
    }

    public WorkbenchService getFormService() {
        return WorkbenchService.getInstance();
    }

}
