/*
 * Menu action that runs a find on a query model controller, reached through the editor view
 * controller registered under a handle, inside AndroidHelper.doWithStatus with the menu
 * definition's label.
 */
package com.eldato.android.menu;

import com.eldato.android.AndroidHelper;
import com.eldato.android.view.controller.AndEditorViewController;
import com.eldato.soi.v02.connector.json.WSMenuDef;
import com.selnero.java.client.Application;
import com.selnero.java.client.controller.model.QueryModelController;

import java.util.List;

public class FindMenuAction implements MenuAction {
	private String fViewControllerHandle;
	private String fModelControllerHandle;
	private WSMenuDef fMenuDef;
	public FindMenuAction(WSMenuDef pMenuDef, String pViewControllerHandle, String pModelControllerHandle) {
		fViewControllerHandle = pViewControllerHandle;
		fModelControllerHandle = pModelControllerHandle;
		fMenuDef = pMenuDef;
	}
	@Override
	public String getId() {
		return fMenuDef.getActionId();
	}
	protected AndEditorViewController getEditorViewController() {
		return (AndEditorViewController) Application.getInstance().getViewController(fViewControllerHandle);
	}
	/**
	 * Both lookups happen on every call, so the controllers must be registered by the time perform
	 * runs.
	 */
	public QueryModelController getQueryModelController() {
		return (QueryModelController) getEditorViewController().getModelController(fModelControllerHandle);
	}
	@Override
	public void perform(final List<String> pIgnoredTargetObjectIds, Runnable pRefreshUIRunnable) {
		Runnable wRunnable = new Runnable() {
			public void run() {
				try {
					getQueryModelController().performFind();
				} catch (Throwable wT) {
					wT.printStackTrace();
					Application.getInstance().getDisplayImpl().displayError(wT);
				}
			}
		};
		AndroidHelper.doWithStatus(wRunnable, pRefreshUIRunnable, fMenuDef.getLabel(), AndroidHelper.BUILDING_PAGE);
	}
	@Override
	public String toString() {
		// Unlike DefMenuAction there is no fallback to the action id, so a missing label gives
		// null.
		return fMenuDef.getLabel();
	}
}
