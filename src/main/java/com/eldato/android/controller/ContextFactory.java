/*
 * Builds ControllerContext maps for the child panes of a MenuController. The two richer variants
 * first register a pane binding and create an editor or query controller over the pane's data.
 * That data is the menu controller's own dialog when the reference points at it, otherwise a new
 * record or row set built from the reference's redirection.
 */
package com.eldato.android.controller;

import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneId;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.b.app.binding.EditorController;
import com.b.app.binding.QueryController;
import com.app.core.format.EditableRecord;
import com.app.core.format.RowSet;

public class ContextFactory {

	private MenuController controller;

	public ContextFactory(MenuController controller) {
		this.controller = controller;
	}
	
	/**
	 * Stores the redirection's dialog handle as the model handle, the pane id's name, and viewType
	 * as the context string. The VIEW_TYPE entry is left unset.
	 */
	public ControllerContext createContext(ComponentRef ref, PaneDef2 paneDef, String viewType) {
		ComponentKey componentKey = ref.getRedirection().getDialogHandle();

		ControllerContext controllerContext = new ControllerContext(controller);
		controllerContext.setModelHandle(ClientApplication.keyOf(componentKey));
		controllerContext.setPaneId(ClientApplication.nameOf(paneDef.getPaneId()));
		controllerContext.setContextString(viewType);
		return controllerContext;
	}

	public ControllerContext createContextWithModel(ComponentRef ref, PaneDef2 paneDef, String viewType) throws ClientException {
		ComponentKey componentKey = ref.getRedirection().getDialogHandle();

		controller.putBindingByKey(paneDef.getPaneId(), paneDef);
		
		// Reuses the controller's own dialog only when its source handle value equals the
		// referenced handle. The new EditorController is not kept here.
		EditableRecord dataModel = (controller.getDialog().getSource().getHandleValue() == componentKey.getHandleValue()) ? (EditableRecord) controller.getDialog() : new EditableRecord(ref.getRedirection());
		new EditorController(controller, (EditableRecord)dataModel, ref.getRedirection().getOpenEditorModelDetails());
		
		return createContext(ref, paneDef, viewType);
	}

	/**
	 * Works like createContextWithModel, but the binding is stored under the separate paneId
	 * argument and a QueryController over a RowSet is created.
	 */
	public ControllerContext createContextWithBinding(ComponentRef ref, PaneId paneId, PaneDef2 paneDef, String viewType) throws ClientException {
		ComponentKey componentKey = ref.getRedirection().getDialogHandle();
		
		controller.putBindingByKey(paneId, paneDef);

		RowSet dataModel = (controller.getDialog().getSource().getHandleValue() == componentKey.getHandleValue()) ? (RowSet) controller.getDialog() : new RowSet(ref.getRedirection());
		new QueryController(controller, (RowSet)dataModel, ref.getRedirection().getOpenQueryModelDetails());

		return createContext(ref, paneDef, viewType);
	}

}
