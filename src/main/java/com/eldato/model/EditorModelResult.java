/*
 * Builds an editor model reply: the common reply fields are read first, then the record definition
 * and the optional form model are parsed only when the reply carries neither an exception nor a
 * redirection.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class EditorModelResult extends DialogReply {

	private EditorRecordDef editorRecordDef;
	private FormModel formModel;

	EditorModelResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		// Both fields stay null if either check returns true; because of the short-circuit,
		// readRedirection is not called when readException returns true.
		if (!readException(jsonObject) && !readRedirection(sessionContext, jsonObject)) {
			this.setEditorRecordDef(new EditorRecordDef(jsonObject.getJSONObject("editorRecordDef")));
			if (jsonObject.has("formModel")) {
				this.setFormModel(new FormModel(sessionContext, jsonObject.getJSONObject("formModel")));
			}
		}
	}

	final public EditorRecordDef getEditorRecordDef() {
		return editorRecordDef;
	}

	private void setEditorRecordDef(EditorRecordDef editorRecordDef) {
		this.editorRecordDef = editorRecordDef;
	}

	final public FormModel getFormModel() {
		return formModel;
	}

	private void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}
}
