package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class EditorModelResult extends DialogReply {

	private EditorRecordDef editorRecordDef;
	private FormModel formModel;

	/**
	 * editorRecordDef is required on a normal reply. formModel may be absent.
	 */
	EditorModelResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		this.initReply(jsonObject);
		// On an error or redirection reply, both fields stay null.
		if (!isError(jsonObject) && !isRedirection(sessionContext, jsonObject)) {
			this.setEditorRecordDef(new EditorRecordDef(jsonObject.getObject("editorRecordDef")));
			if (jsonObject.hasProperty("formModel")) {
				this.setFormModel(new FormModel(sessionContext, jsonObject.getObject("formModel")));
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
