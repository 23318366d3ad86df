/*
 * Supplies the UI-side work that ClientApplication delegates. openDialogFor builds QUERY dialogs
 * with createDialog and EDITOR dialogs with the one-argument openDialog. openWorkbench calls
 * resetNavigation when no dialog is left to pop, and clearState when online with an empty stack.
 */
package com.app.core;

import com.client.app.core.control.dialog.LegacyListModel;
import com.client.app.core.view.DialogDefinition;
import com.eldato.model.DialogResponse;
import com.eldato.model.ServerException;

public interface ClientContext {

    //  Delegate methods used on behalf of the application
    String getTenantId();

    void resetNavigation();

    void clearState();

    Object handleError(Throwable t);

    Object handleMessage(ServerException msg);

    String describeError(Throwable t);

    LegacyListModel openDialog(DialogResponse response);

    LegacyListModel openDialog(DialogResponse response, String dialogName);

    LegacyListModel openDialog(DialogResponse response, String dialogName, Object data);

    LegacyListModel createDialog(DialogResponse response);

    DialogDefinition getDialogTemplate(String dialogName);

}
