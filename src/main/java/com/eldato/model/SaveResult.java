/*
 * Reply holding an editor record and its definition. After the Response superclass handles the
 * JSON, an exception or a redirection in the reply stops further parsing. Otherwise, editorRecord
 * and editorRecordDef are each read only when present, so either getter may return null.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds a server reply carrying an editor record and its definition
 * */
public class SaveResult extends Response {

	private EditorRecord editorRecord;
	private EditorRecordDef editorRecordDef;

	public final EditorRecord getEditorRecord() {
		return this.editorRecord;
	}

	private void setEditorRecord(EditorRecord pValue) {
		this.editorRecord = pValue;
	}

	public final EditorRecordDef getEditorRecordDef() {
		return this.editorRecordDef;
	}

	private void setEditorRecordDef(EditorRecordDef pValue) {
		this.editorRecordDef = pValue;
	}

	SaveResult(SessionContext sessionContext, JSONObject noValue) throws JSONException {
		super(noValue);

		// The exception is checked first, so when a reply carries both an exception and a
		// redirection, only the exception is stored.
		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
				if (noValue.has("editorRecord")) {
					this.setEditorRecord(new EditorRecord(noValue.getJSONObject("editorRecord")));
				}
				if (noValue.has("editorRecordDef")) {
					this.setEditorRecordDef(new EditorRecordDef(noValue.getJSONObject("editorRecordDef")));
				}
			}
		}
	}

}
