/*
 * Menu action that reruns the search of a named query pane inside a dialog controller, with a
 * progress indicator while it runs. The controller is looked up by handle and the pane by name on
 * each call, so neither is cached.
 */
package com.eldato.android.action;

import com.eldato.android.AlertHelper;
import com.eldato.android.controller.MenuController;
import com.eldato.model.MenuDef;
import com.app.core.ClientApplication;
import com.b.app.binding.QueryController;

import java.util.List;

public class ContextAction implements Action {

	private String controllerHandle;
	private String key;
	private MenuDef model;

	public ContextAction(MenuDef model, String controllerHandle, String key) {
		this.controllerHandle = controllerHandle;
		this.key = key;
		this.model = model;
	}

    @Override
    public String getId() {
		return model.getActionId();
    }

	/**
	 * Resolves the controller from the application's dialog registry on every call. The cast
	 * throws ClassCastException if the handle names another kind of dialog.
	 */
	protected MenuController getController() {
		return (MenuController) ClientApplication.getInstance().getDialog(controllerHandle);
	}

	@Override
	public String getTitle() {
		return model.getLabel();
	}

	public QueryController getPane() {
		return (QueryController) getController().getChildControllerByName(key);
	}

    @Override
    public void execute(List<String> selectedRowIds, final Runnable onComplete) {
        AlertHelper.runWithProgress(new Runnable() {
            public void run() {
                try {
                    getPane().runSearch();
                } catch (Throwable exception) {
                    exception.printStackTrace();
                    ClientApplication.getInstance().getErrorHandler().reportError(exception);
                }
            }
        }, onComplete, getTitle(), AlertHelper.buildingMessage);
    }

    @Override
    public String toString() {
        return this.model.getLabel();
    }

}
