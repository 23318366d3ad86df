/*
 * Response for an editor pane that carries the pane's record definition when the reply holds no
 * exception.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorPane extends Response {

	private EditorRecordDef editorRecordDef;
	
	public EditorPane(JSONObject jsonValue) throws JSONException {
		super(jsonValue);
		// When readException reports an exception, editorRecordDef stays null.
		if(!readException(jsonValue)) {
			setEditorRecordDef(new EditorRecordDef(jsonValue.getJSONObject("editorRecordDef")));
		}
	}

	public final EditorRecordDef getEditorRecordDef() {
		return editorRecordDef;
	}

	public final void setEditorRecordDef(EditorRecordDef editorRecordDefini) {
		this.editorRecordDef = editorRecordDefini;
	}
	
}
