/*
 * Controller for a dialog described by a server response; its model is an EditableRecord over the
 * dialog handle, and its calls go to the session service.
 */
package com.client.app.core.control.dialog;

import com.eldato.model.DialogResponse;
import com.eldato.model.ServiceBase;
import com.app.core.ClientApplication;
import com.app.core.ServiceLocator;
import com.app.core.format.EditableRecord;
import com.client.app.core.view.DialogDefinition;

public class DialogController extends LegacyListModel {

	public DialogController(DialogResponse context) {
		super(context);
		setDialog(new EditableRecord(context.getDialogHandle()));
		// A context that is already open, or one that carries model details, counts as loaded, so
		// ensureOpen reuses the context instead of fetching from the server.
		boolean changed = context.isOpen() || context.getModelDetails() != null;
		getListModel().setChanged(changed);
	}

	@Override
	public ServiceBase getService() {
		return ServiceLocator.getInstance().getSessionService();
	}

	public EditableRecord getListModel() {
		return (EditableRecord)getDialog();
	}

	@Override
	protected DialogDefinition createView() {
		return ClientApplication.getInstance().getContext().getDialogTemplate(getDialogId());
	}
}
