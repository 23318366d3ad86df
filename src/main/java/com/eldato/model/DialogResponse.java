/*
 * Turns a JSON dialog reply into a mutable holder of dialog state. The package-private constructor
 * picks one of three reply shapes by the keys present: a no-op redirection flag, a web URL, or a
 * full dialog description with handle, type, mode, open flag and optional nested form, editor and
 * query details. Nested objects are built with the same session they were read under. Public
 * setters let callers change any field after parsing.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.HashMap;
import java.util.Map;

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
	 * Prefers the editor details; when they are null the query details are returned, so the result
	 * is null only when neither was in the reply.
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

	/**
	 * The order of the tests matters: a reply carrying "noopRedirection" is read for that flag
	 * alone even if it also has "webURL", and a reply with either key leaves every other field at
	 * its default, including the empty dialogProperties map.
	 */
	DialogResponse(SessionContext session, JSONObject ws) throws JSONException {
		if (ws.has("noopRedirection")) {
			this.setNoopRedirection(ws.getBoolean("noopRedirection"));
		} else if (ws.has("webURL")) {
			this.setWebUrl(ws.getString("webURL"));			
		} else {
			if(ws.has("dialogModelClassName")) {
				this.setDialogModelClassName(ws.getString("dialogModelClassName"));
			}
			if(ws.has("domainClassName")) {
				this.setDomainClassName(ws.getString("domainClassName"));
			}
			// "dialogType", "dialogMode", "open" and "dialogHandle" are read with the throwing
			// getters, so a full dialog reply missing any of them fails with JSONException; the
			// other keys are optional and leave their fields null when absent.
			this.setDialogType(ws.getString("dialogType"));
			this.setDialogMode( ws.getString("dialogMode") );
			if(ws.has("paneMode")) {
				this.setPaneMode( ws.getString("paneMode") );
			}
			if(ws.has("objectId")) {
				this.setObjectId( ws.getString("objectId") );
			}
			if(ws.has("dialogProperties")) {
				this.setDialogProperties(PropertyCodec.jsonToStringMap(ws.getJSONObject("dialogProperties")));
			}
			this.setOpen(ws.getBoolean("open"));
			this.setDialogHandle(new ComponentKey(session,ws.getJSONObject("dialogHandle")));
			if(ws.has("formModel")) {
				this.setFormModel(new FormModel(session,ws.getJSONObject("formModel")));
			}
			if(ws.has("openEditorModelDetails")) {
				this.setOpenEditorModelDetails(new EditorResult(session,ws.getJSONObject("openEditorModelDetails")));
			}
			if(ws.has("openQueryModelDetails")) {
				this.setOpenQueryModelDetails(new QueryResult(session,ws.getJSONObject("openQueryModelDetails")));
			}
			if(ws.has("workbenchId")) {
				this.setWorkbenchId(ws.getString("workbenchId"));
			}
		}	
	}

	private ComponentKey dialogHandle;
	private String dialogMode;
	private String dialogModelClassName;
	/**
	 * Starts as an empty map so getDialogProperties returns non-null unless it is set to null; a
	 * reply with "dialogProperties" replaces it with the decoded map.
	 */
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
