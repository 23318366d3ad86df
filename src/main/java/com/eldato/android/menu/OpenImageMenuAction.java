/*
 * Menu action that shows the image held in a named property of the first selected query record. It
 * matches record object ids against the given target ids. A string value, wrapped in a BinaryRef,
 * or a BinaryRef without inline data goes to BitmapUtil.displayImage. Inline data gets a
 * not-supported dialog, and a missing match gets a selection-required dialog.
 */
package com.eldato.android.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.BitmapUtil;
import com.eldato.android.util.LruFileCache;
import com.eldato.android.view.controller.AndEditorViewController;
import com.eldato.soi.v02.connector.json.BinaryRef;
import com.selnero.java.client.Application;
import com.selnero.java.client.controller.model.QueryModelController;
import com.selnero.java.client.model.QueryRecord;

import java.util.List;

public class OpenImageMenuAction implements MenuAction {
	private String fViewControllerHandle;
	private String fModelControllerHandle;
	private String fURLPropertyName;
	private String fLabel;
	private LruFileCache fFileCache;
	public OpenImageMenuAction(String pURLPropertyName, String pLabel, String pViewControllerHandle, String pModelControllerHandle, LruFileCache pFileCache) {
		fURLPropertyName = pURLPropertyName;
		fLabel = pLabel;
		fViewControllerHandle = pViewControllerHandle;
		fModelControllerHandle = pModelControllerHandle;
		fFileCache = pFileCache;
	}
	/**
	 * Both message helpers build a single-button alert on the provider's context, and the button
	 * adds nothing beyond the dialog's own dismissal.
	 */
	public static void showNotSupportedMessage() {
		AlertDialog.Builder wAB = new AlertDialog.Builder(AndroidApplicationProvider.getInstance().getContext()).setTitle("Error").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// NOP
			}
		});
		wAB.setMessage("The type of image you are trying to display is not currently supported.  Please contact Exemplar support to requet this feature.");
		wAB.create().show();
	}
	public static void showSelectionRequiredMessage() {
		AlertDialog.Builder wAB = new AlertDialog.Builder(AndroidApplicationProvider.getInstance().getContext()).setTitle("Error").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// NOP
			}
		});
		wAB.setMessage("You must select an image to perform this action.  Either tap or long tap an image in the list");
		wAB.create().show();
	}
	public String getId() {
		// Fixed id, so this action is identified the same way whatever its property or label.
		return "#openImage";
	}
	protected AndEditorViewController getEditorViewController() {
		return (AndEditorViewController) Application.getInstance().getViewController(fViewControllerHandle);
	}
	public QueryModelController getQueryModelController() {
		return (QueryModelController) getEditorViewController().getModelController(fModelControllerHandle);
	}
	public void perform(List<String> pTargetObjectIds, Runnable pRefreshUIRunnable) {
		QueryRecord wTargetTemp = null;
		// Records are scanned in collection order, and the first one whose object id is among the
		// targets wins; the outer break stops the scan once the inner loop has found it. Example:
		// records A, B, C with targets [C, A] picks A.
		for (QueryRecord wQR : getQueryModelController().getQueryModel().getCollection()) {
			for (Object wObj : pTargetObjectIds) {
				if (wQR.getObjectId().equals(wObj)) { 
					wTargetTemp = wQR;
					break;
				}
			}
			if (wTargetTemp != null) {
				break;
			}
		}
		final QueryRecord wTarget = wTargetTemp;
		if (wTarget != null) {
			// A value that is neither a String nor a BinaryRef, including null, displays nothing
			// and shows no message.
			Object wTest = wTarget.getValueByName(fURLPropertyName);
			if (wTest instanceof String) {
				BitmapUtil.displayImage(new BinaryRef((String) wTest), null);
			} else if(wTest instanceof BinaryRef) {
				BinaryRef wBR = (BinaryRef) wTest;
				if (wBR.hasInlineData()) {
					showNotSupportedMessage();
				} else {
					BitmapUtil.displayImage(wBR, null);
				}
			}
		} else {
			showSelectionRequiredMessage();
		}
	}
	@Override
	public String toString() {
		return fLabel;
	}
}
