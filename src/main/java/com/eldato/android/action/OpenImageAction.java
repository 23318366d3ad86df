/*
 * Menu action that opens the image held in a named field of the first selected row of a query
 * pane. It resolves the pane through the controller handle and view id and finds the matching row.
 * It then hands a ResourceUrl to BitmapUtils or shows one of two error dialogs. The two static
 * dialog builders are public and hold no state.
 */
package com.eldato.android.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.BoundedFileCache;
import com.eldato.android.controller.MenuController;
import com.eldato.model.ResourceUrl;
import com.app.core.ClientApplication;
import com.b.app.binding.QueryController;
import com.app.core.format.Row;

import java.util.List;

public class OpenImageAction implements Action {

	private String controllerHandle;
	private String label;
	private String viewId;
    private String fieldName;
	private BoundedFileCache util;

	public OpenImageAction(String fieldName, String label, String controllerHandle, String viewId, BoundedFileCache util) {
	    this.fieldName = fieldName;
		this.label = label;
		this.controllerHandle = controllerHandle;
		this.viewId = viewId;
        this.util = util;
	}

	/**
	 * Builds the alert against the provider's current context, so it appears over whichever
	 * activity that is. The Continue button only dismisses it.
	 */
	public static void showUnsupportedImageError() {

		// instantiate builder with current context
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AndroidApplicationProvider.getInstance().getCurrentContext()).setTitle("Error")
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// noop here
					}
				});

		// set message
		builder.setMessage("The type of image you are trying to display is not currently supported.  Please " +
		            "contact Eldato support to requet this feature.");
		// create and show dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showSelectImageError() {

		// instantiate builder with current context
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AndroidApplicationProvider.getInstance().getCurrentContext()).setTitle("Error")
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// noop here
					}
				});

		// set message
		builder.setMessage("You must select an image to perform this action.  Either tap or long tap an image in the list");
		// create and show dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    @Override
    public String getId() {
		// The id is fixed, so an id lookup finds this action with "#openImage" whatever its label.
		return "#openImage";
    }

	protected MenuController getController() {
		return (MenuController) ClientApplication.getInstance().getDialog(controllerHandle);
	}

	@Override
	public String getTitle() {
		return label;
	}

	public QueryController getPane() {
		return (QueryController) getController().getChildControllerByName(viewId);
	}

    @Override
    public void execute(List<String> selectedRowIds, final Runnable onComplete) {
        
        // Find the detail
        
        Row detail = null;
        // The outer loop walks pane rows, so the match is the first pane row that is selected, not
        // the first id in selectedRowIds. With rows r1, r2, r3 and selection [r3, r2], r2 wins.
        // The inner break only leaves the id loop, hence the second check below.
        for (Row record : getPane().getQueryState().getRows()) {
            for (String rowId: selectedRowIds) {
                if (record.getRowId().equals(rowId)) {
                    detail = record;
                    break;
                }
            }
            if (detail != null) {
                break;
            }
        }
        
        // Launch Image
        if (detail != null) {
            // A plain string is wrapped into a ResourceUrl. An internal ResourceUrl gets the
            // unsupported-image dialog. Any other value, including null, does nothing.
            Object imageUrlObject = detail.getValue(fieldName);
            
            if (imageUrlObject instanceof String) {
                BitmapUtils.openImage(new ResourceUrl((String) imageUrlObject));
            } else if (imageUrlObject instanceof ResourceUrl) {
                ResourceUrl imageUrl = (ResourceUrl) imageUrlObject;
                if (imageUrl.isInternal()) {
                    showUnsupportedImageError();
                } else {
                    BitmapUtils.openImage((ResourceUrl) imageUrlObject);
                }
            }
            
        } else {
            // Reached when selectedRowIds is empty or none of its ids is among the pane's rows.
            showSelectImageError();
        }
    }

	@Override
	public String toString() {
		return this.label;
	}

}
