package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.HashMap;
import java.util.Map;

/**
 * A dialog reply takes one of three shapes: a no-op redirection, a web URL, or a full dialog
 * description. Only the fields of the matching shape are set.
 */
public class DialogResponse {

	public final ComponentKey getDialogHandle() {
		return dialogHandle;
	}

	public final void setDialogHandle(ComponentKey dialogHandle) {
		this.dialogHandle = dialogHandle;
	}

	public final String getDialogMode() {
		return dialogMode;
	}

	public final void setDialogMode(String dialogMode) {
		this.dialogMode = dialogMode;
	}

	public final void setDialogModelClassName(String dialogModelClassName) {
		this.dialogModelClassName = dialogModelClassName;
	}

	public final Map<String, String> getDialogProperties() {
		return dialogProperties;
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes to that map show through the
	 * getter.
	 */
	public final void setDialogProperties(Map<String, String> dialogProperties) {
		this.dialogProperties = dialogProperties;
	}

	public final void setDomainClassName(String domainClassName) {
		this.domainClassName = domainClassName;
	}

	public final String getDialogType() {
		return dialogType;
	}

	public final void setDialogType(String dialogType) {
		this.dialogType = dialogType;
	}

	public final FormModel getFormModel() {
		return formModel;
	}

	public final void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	public final void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	public final boolean isNoopRedirection() {
		return noopRedirection;
	}

	public final void setPaneMode(String paneMode) {
		this.paneMode = paneMode;
	}

	public final EditorResult getOpenEditorModelDetails() {
		return openEditorModelDetails;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * Prefers editor details. Query details are returned only when no editor details were parsed,
	 * and the result is null when neither was.
	 */
	public final MenuAndPaneResult getModelDetails() {
		return openEditorModelDetails != null ? openEditorModelDetails : openQueryModelDetails;
	}

	public final void setWorkbenchId(String workbenchId) {
		this.workbenchId = workbenchId;
	}

	public final QueryResult getOpenQueryModelDetails() {
		return openQueryModelDetails;
	}

	public final String getPaneMode() {
		return paneMode;
	}

	public final boolean isOpen() {
		return open;
	}

	public final void setOpenEditorModelDetails(EditorResult openEditorModelDetails) {
		this.openEditorModelDetails = openEditorModelDetails;
	}

	public final void setOpenQueryModelDetails(QueryResult openQueryModelDetails) {
		this.openQueryModelDetails = openQueryModelDetails;
	}
	
	public String getWebUrl() {
		return webUrl;
	}

	public final void setOpen(boolean open) {
		this.open = open;
	}

	public final void setNoopRedirection(boolean noopRedirection) {
		this.noopRedirection = noopRedirection;
	}

	DialogResponse(Session session, c_2 ws) throws b_2 {
		// These branches are exclusive. If "noopRedirection" is present, "webURL" and all dialog
		// fields are ignored. A web URL reply likewise leaves the handle, mode and type null.
		if (ws.i("noopRedirection")) {
			this.setNoopRedirection(ws.b("noopRedirection"));
		} else if (ws.i("webURL")) {
			this.setWebUrl(ws.h("webURL"));			
		} else {
			if(ws.i("dialogModelClassName")) {
				this.setDialogModelClassName(ws.h("dialogModelClassName"));
			}
			if(ws.i("domainClassName")) {
				this.setDomainClassName(ws.h("domainClassName"));
			}
			// dialogType, dialogMode, "open" and dialogHandle are read with no ws.i guard, so a
			// full dialog reply must carry them.
			this.setDialogType(ws.h("dialogType"));
			this.setDialogMode( ws.h("dialogMode") );
			if(ws.i("paneMode")) {
				this.setPaneMode( ws.h("paneMode") );
			}
			if(ws.i("objectId")) {
				this.setObjectId( ws.h("objectId") );
			}
			if(ws.i("dialogProperties")) {
				this.setDialogProperties(ValueConverter.toStringMap(ws.f("dialogProperties")));
			}
			this.setOpen(ws.b("open"));
			// The handle is bound to the session passed in. The nested models below receive the
			// same session.
			this.setDialogHandle(new ComponentKey(session,ws.f("dialogHandle")));
			if(ws.i("formModel")) {
				this.setFormModel(new FormModel(session,ws.f("formModel")));
			}
			if(ws.i("openEditorModelDetails")) {
				this.setOpenEditorModelDetails(new EditorResult(session,ws.f("openEditorModelDetails")));
			}
			if(ws.i("openQueryModelDetails")) {
				this.setOpenQueryModelDetails(new QueryResult(session,ws.f("openQueryModelDetails")));
			}
			if(ws.i("workbenchId")) {
				this.setWorkbenchId(ws.h("workbenchId"));
			}
		}	
	}

	private ComponentKey dialogHandle;
	private String dialogMode;
	private String dialogModelClassName;
	private Map<String, String> dialogProperties = new HashMap<String, String>();
	private String domainClassName;
	private String dialogType;
	private FormModel formModel;
	private boolean noopRedirection;
	private String objectId;
	private String paneMode;
	private EditorResult openEditorModelDetails;
	private QueryResult openQueryModelDetails;
	private String webUrl;
	private String workbenchId;
	private boolean open;
}
