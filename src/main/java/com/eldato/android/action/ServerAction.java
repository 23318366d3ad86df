/*
 * Menu action that sends a command to the dialog found by its handle, passing its name, the menu's
 * action id and the selected row ids. Id and title come from the MenuDef. The command runs under a
 * progress indicator, and failures are shown as an error alert.
 */
package com.eldato.android.action;

import com.eldato.android.AlertHelper;
import com.eldato.model.MenuDef;
import com.app.core.ClientApplication;
import com.client.app.core.control.dialog.Dialog2;
import com.client.app.core.control.dialog.LegacyListModel;

import java.util.List;

public class ServerAction implements Action {
    
    /**
     * Same matching as Action.ActionLookup.findById: the first action with a non-null, equal id,
     * or null.
     */
    public static Action findAction(String actionId, List<Action> actions) {
        if (actionId != null) {
            for (Action action : actions) {
                if (action.getId() != null && action.getId().equals(actionId)) {
                    return action;
                }
            }
        }
        return null;
    }
    
    private MenuDef model;
    private String handle;
    private String name;

    public ServerAction(MenuDef model, String handle2, String name) {
        this.model = model;
        this.handle = handle2;
        this.name = name;
    }

    private ClientApplication getContext() {
        return ClientApplication.getInstance();
    }

    /**
     * Casts the dialog found by the handle, which throws ClassCastException if it is not a
     * LegacyListModel.
     */
    private LegacyListModel getController() {
        return (LegacyListModel) lookupController();
    }

    private Dialog2 lookupController() {
        return getContext().getDialog(handle);
    }

    @Override
    public String getId() {
        return getModel().getActionId();
    }
    
    @Override
    public String getTitle() {
        return getModel().getLabel();
    }

    public MenuDef getModel() {
        return model;
    }

    /**
     * Convenience overload that passes null as the selected row ids.
     */
    public void execute(Runnable onComplete) {
        this.execute(null, onComplete);
    }

    @Override
    public void execute(final List<String> selectedRowIds, final Runnable onComplete) {
        AlertHelper.runWithProgress(new Runnable() {
            @Override
            public void run() {
                try {
                    getController().executeCommand(name, model.getActionId(), selectedRowIds);
                } catch (Throwable exception) {
                    AlertHelper.showError(exception);
                }
            }
        }, onComplete, model.getLabel(), AlertHelper.buildingMessage);
    }

    @Override
    public String toString() {
        // Falls back to the action id when the menu has no label.
        return this.model.getLabel() != null ? this.model.getLabel() : getId();
    }
}
