/*
 * Wraps a server-supplied menu definition as a menu action. When performed, it asks the dialog
 * view controller registered under a handle to run the definition's action id on a model
 * controller and on optional target objects. The view controller is looked up at call time. The
 * call runs through AndroidHelper.doWithStatus under the definition's label, and any failure is
 * shown through AndroidHelper.displayError.
 */
package com.eldato.android.menu;

import com.eldato.android.AndroidHelper;
import com.eldato.soi.v02.connector.json.WSMenuDef;
import com.selnero.java.client.Application;
import com.selnero.java.client.controller.view.AbstractDialogViewController;
import com.selnero.java.client.controller.view.AbstractViewController;

import java.util.List;

public class DefMenuAction implements MenuAction {
	private String fViewControllerHandle;
	private String fModelControllerHandle;
	private WSMenuDef fMenuDef;
	public DefMenuAction(WSMenuDef pMenuDef, String pViewControllerHandle, String pModelControllerHandle) {
		fMenuDef = pMenuDef;
		fViewControllerHandle = pViewControllerHandle;
		fModelControllerHandle = pModelControllerHandle;
	}
	/**
	 * Linear search that returns the first entry whose non-null id equals pActionId. A null
	 * pActionId, or no match, yields null, so entries without an action id never match.
	 */
	public static DefMenuAction find(String pActionId, List<DefMenuAction> pList) {
		DefMenuAction wAnswer = null;
		if (pActionId != null) {
			for (DefMenuAction wDMA : pList) {
				if (wDMA.getId() != null && wDMA.getId().equals(pActionId)) {
					wAnswer = wDMA;
					break;
				}
			}
		}
		return wAnswer;
	}
	private Application getCvApplication() {
		return Application.getInstance();
	}
	/**
	 * The cast assumes the handle names a dialog controller; a mismatch throws ClassCastException,
	 * which perform catches and displays.
	 */
	private AbstractDialogViewController getDialogViewController() {
		return (AbstractDialogViewController) getViewController();
	}
	@Override
	public String getId() {
		return getMenuDef().getActionId(); // Could be null
	}
	public WSMenuDef getMenuDef() {
		return fMenuDef;
	}
	private AbstractViewController getViewController() {
		return getCvApplication().getViewController(fViewControllerHandle);
	}
	public void perform(Runnable pRefreshUIRunnable) {
		perform(null, pRefreshUIRunnable);
	}
	@Override
	public void perform(final List<String> pTargetObjectIds, Runnable pRefreshUIRunnable) {
		Runnable wRunnable = new Runnable() {
			public void run() {
				try {
					getDialogViewController().performAction(fModelControllerHandle, fMenuDef.getActionId(), pTargetObjectIds);
				} catch (Throwable wThrowable) {
					AndroidHelper.displayError(wThrowable);
				}
			}
		};
		AndroidHelper.doWithStatus(wRunnable, pRefreshUIRunnable, fMenuDef.getLabel(), AndroidHelper.BUILDING_PAGE);
	}
	@Override
	public String toString() {
		return fMenuDef.getLabel() != null ? fMenuDef.getLabel() : getId();
	}
}
