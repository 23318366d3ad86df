/*
 * Dialog controller for a server window. It picks one of several form activities from the kinds of
 * panes its children hold and launches it with a ControllerContext extra. The constructor installs
 * an EditableRecord for the dialog handle and marks it changed when the response is open or has
 * model details. display resolves the activity class by scanning the children, and loadAndLaunch
 * fetches and binds a single pane definition by id.
 */
package com.eldato.android.controller;

import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.NoOpCallback;
import com.eldato.android.activity.BarcodeScanActivity;
import com.eldato.android.activity.GeoLocationPanelActivity;
import com.eldato.android.activity.GpsPanelActivity;
import com.eldato.android.activity.OptionsFormActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.model.ComponentRef;
import com.eldato.model.DialogResponse;
import com.eldato.model.EditorService;
import com.eldato.model.FormDef;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PaneId;
import com.eldato.model.ServiceBase;
import org.json.JSONException;
import com.app.core.ClientException;
import com.app.core.ServiceLocator;
import com.client.app.core.control.dialog.LegacyListModel;
import com.app.core.format.EditableRecord;

import java.io.IOException;

public class MenuController extends LegacyListModel {
	
	/**
	 * Result of scanActions; each flag selects one activity in resolveActivityClass.
	 */
	private class MenuFlags {
		boolean hasOptions;
		boolean hasEditor;
		boolean hasForm;
		boolean hasImage;
	}

    
	public MenuController(DialogResponse loginResponse) {
		super(loginResponse);
		setView(new NoOpCallback(getDialogId()));
		
		// Create the view model
		EditableRecord dataModel = new EditableRecord(loginResponse.getDialogHandle());
		// The window's dialog properties (e.g. com.eldato.core.domain.GeoFix.seconds) come with its redirection.
		dataModel.addProperties(loginResponse.getDialogProperties());
		setDialog(dataModel);
		
		// True when the response is open or carries model details. createDefaultIntent returns the
		// dialog cast to EditableRecord, so the flag is set on the record installed just above.
		boolean defaultsChanged = (loginResponse.isOpen() || loginResponse.getModelDetails() != null) ? true : false;
		createDefaultIntent().setChanged(defaultsChanged);
	}

	@Override
	public void display() throws ClientException {
		// Launch the activity
		getActivityClass().getCurrentContext().startActivity(createIntent());
	}

	private MenuFlags scanActions() throws ClientException {
		MenuFlags result = new MenuFlags();

		int formCount = 0;
		// Each child's pane result goes through handleResponse before it is classified, so every
		// display call reprocesses all children.
		for (ComponentRef componentRef : getDialogDef().getChildren()) {
			PaneDefResult paneDef = componentRef.getRedirection().getModelDetails().getPaneDefResult();
			handleResponse(paneDef, getDialogHandle());
			
			PaneDef2 paneDef2 = paneDef.getPaneDef();
			if (paneDef2.getFormDef() != null) {
				formCount += 1;
			}
			
			// A child sets at most one flag, checked in this order: barcode scan sets hasImage,
			// geo fix sets hasEditor, and geo location sets hasForm.
			if (paneDef2.getBarcodeScanDef() != null) {
				result.hasImage = true;
			} else if (paneDef2.getGeoFixDef() != null) {
				result.hasEditor = true;
			} else if (paneDef2.getGeoLocationDef() != null) {
				result.hasForm = true;
			}
		}
		// Exactly two children with a form def are needed; with three, hasOptions stays false.
		result.hasOptions = (formCount == 2);

		return result;
	}

	/**
	 * True when the server opened this dialog in read mode.
	 */
	public boolean isReadOnly() {
		return "READ".equals(getContext().getDialogMode());
	}

	/**
	 * Returns the application provider, used here for its current context.
	 */
	protected AndroidApplicationProvider getActivityClass() {
		return AndroidApplicationProvider.getInstance();
	}

	private Class<?> resolveActivityClass() throws ClientException {
		Class<?> result = null;
		FormDef formDef = getDialogDef().getForm().getRedirection().getModelDetails().getPaneDefResult().getPaneDef().getFormDef();
		
		MenuFlags flags = scanActions();
		
		// Precedence runs from the options form to hasEditor (GPS panel), hasForm (geo-location
		// panel) and hasImage (barcode scan), with the tabbed form as the default. A dialog with
		// one barcode child and one geo-fix child opens GpsPanelActivity.
		if (formDef.getFormLayout().equals("OPTIONS_FORM") && flags.hasOptions) {
			result = OptionsFormActivity.getOptionsActivityClass();
		} else if (flags.hasEditor) {
			result = GpsPanelActivity.getActivityClass();
		} else if (flags.hasForm) {
			result = GeoLocationPanelActivity.getActivityClass();
		} else if (flags.hasImage) {
			result = BarcodeScanActivity.getActivityClass();
		} else {
			result = TabbedFormActivity.getFormActivityClass();
		}

		return result;
	}
	
	@Override
    public ServiceBase getService() {
		return ServiceLocator.getInstance().getSessionService();
	}

	/**
	 * Same session service as getService, typed as EditorService for getPaneDef.
	 */
	private EditorService getActionService() {
		return ServiceLocator.getInstance().getSessionService();
	}

	public EditableRecord createDefaultIntent() {
		return (EditableRecord) getDialog();
	}

	private Intent createIntent() throws ClientException {
		// Determine the correct activity
		Intent result = new Intent(getActivityClass().getCurrentContext(), resolveActivityClass());
		
		// Create the controller context
		result.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(this));
		return result;
	}

	public final void loadAndLaunch(String paneId) throws JSONException, IOException {
		// Fetches the pane definition from the session service and stores it with putBindingByName
		// under the given id string.
		PaneDefResult defaultPaneDef = getActionService().getPaneDef(getDialogHandle(), new PaneId(paneId));
		putBindingByName(paneId, defaultPaneDef.getPaneDef());
	}
}
