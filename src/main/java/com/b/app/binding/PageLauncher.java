/*
 * Static helpers that open a workbench menu entry as a page and fetch workbench settings and
 * window definitions for a dialog. openPage checks the entry against a fixed tenant id and a fixed
 * list of entry ids. Matching entries go to FlavorProvider.initialize instead of being loaded; all
 * others are loaded into the dialog under the error handler's runWithMessage, with progress text.
 */
package com.b.app.binding;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ServiceLocator;
import com.client.app.core.control.dialog.Dialog2;
import org.json.JSONException;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.FlavorProvider;
import com.eldato.android.util.UiUtil;
import com.eldato.model.ApplicationWindowDef;
import com.eldato.model.ApplicationWindow;
import com.eldato.model.Workbench;
import com.eldato.model.WorkbenchMenuEntry;
import com.eldato.model.WorkbenchResponse;

import java.io.IOException;

public class PageLauncher {

    public static void openPage(final Dialog2 dialog, final WorkbenchMenuEntry entry) {
        if (isRestrictedPage(entry)) {
            FlavorProvider.getInstance().initialize(AndroidApplicationProvider.getInstance().getCurrentContext(), "AllowForMoreThanOneSomeday");
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Errors thrown while loading are reported through the error handler rather
                    // than rethrown to whoever runs the runnable.
                    try {
                        ClientApplication.getInstance().loadDialogInto(dialog, entry);
                    } catch (Throwable t) {
                        ClientApplication.getInstance().getErrorHandler().reportError(t);
                    }
                }
            };
            ClientApplication.getInstance().getErrorHandler().runWithMessage(runnable, entry.getName(), "Building page");
        }
    }

    /**
     * Does nothing when UiUtil.isAllowed returns false.
     */
    public static void openPageIfReady(final Dialog2 dialog, final WorkbenchMenuEntry entry) {
        if (UiUtil.isAllowed()) {
            openPage(dialog, entry);
        }
    }

    /**
     * Either the current or the resolved tenant id may match. If looking up the tenant id fails,
     * the error is printed and the page counts as unrestricted.
     */
    private static boolean isRestrictedPage(WorkbenchMenuEntry entry) {
        boolean result = false;
        try {
            if (ClientApplication.getInstance().getTenantId().equals("imgworld") || ClientApplication.getInstance().resolveTenantId().equals("imgworld")) {
                if (entry.getId().equals("AAABACfaAAAAA3fN") || entry.getId().equals("AAABACfaAAAAAAAB") ||
                        entry.getId().equals("AAABACfaAAAAAAAC") || entry.getId().equals("AAABACfaAAAAAAAD") || entry.getId().equals("AAABACfaAAAAAAAE")) {
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * checkResponse is called only when the result holds an exception; if that call returns, the
     * result's workbench is returned regardless.
     */
    public static Workbench fetchSettings(Dialog2 dialog) throws ClientException, JSONException, IOException {
        WorkbenchResponse result = ServiceLocator.getInstance().getFormService().getLimitedAccessWorkbench(ClientApplication.getInstance().getCurrentWorkbench());
        if (result.getException() != null) {
            dialog.checkResponse(result);
        }
        return result.getWorkbench();
    }

    /**
     * Same pattern as fetchSettings, applied to the application window definition.
     */
    public static ApplicationWindowDef fetchPreferences(Dialog2 dialog) throws ClientException, JSONException, IOException {
        ApplicationWindow result = ServiceLocator.getInstance().getFormService().getApplicationWindowDef(ClientApplication.getInstance().getCurrentWorkbench());
        if (result.getException() != null) {
            dialog.checkResponse(result);
        }
        return result.getApplicationWindowDef();
    }

}
