/*
 * Reads an editor reply: after the base Response parses the common fields, an exception or a
 * redirection ends parsing; otherwise the editor record and its definition are built.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorResult2 extends Response {
	
	EditorResult2(SessionContext session, JSONObject ws) throws JSONException {
		super(ws);
		if (readException(ws)) {
			// exception reply, nothing more to read
		} else if (readRedirection(session, ws)) {
			// redirection reply, nothing more to read
		}  else {
			// Both keys are required on a normal reply, and either one missing throws
			// JSONException; on exception or redirection replies both getters return null.
			this.setEditorRecord(new EditorRecord(ws.getJSONObject("editorRecord")));
			this.setEditorRecordDef(new EditorRecordDef(ws.getJSONObject("editorRecordDef")));
		}		
	}
	public final EditorRecord getEditorRecord() {
		return editorRecord;
	}
	private void setEditorRecord(EditorRecord editorRecord) {
		this.editorRecord = editorRecord;
	}
	public final EditorRecordDef getEditorRecordDef() {
		return editorRecordDef;
	}
	private void setEditorRecordDef(EditorRecordDef editorRecordDef) {
		this.editorRecordDef = editorRecordDef;
	}


	private EditorRecord editorRecord;
	private EditorRecordDef editorRecordDef;
}
