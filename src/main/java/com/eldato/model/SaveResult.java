package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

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

	/**
	 * The editor record and its definition are each optional. Either stays null when its key is
	 * missing, when the reply holds an exception, or when it redirects.
	 */
	SaveResult(SessionContext sessionContext, c_2 noValue) throws b_2 {
		super(noValue);

		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
				if (noValue.i("editorRecord")) {
					this.setEditorRecord(new EditorRecord(noValue.f("editorRecord")));
				}
				if (noValue.i("editorRecordDef")) {
					this.setEditorRecordDef(new EditorRecordDef(noValue.f("editorRecordDef")));
				}
			}
		}
	}

}
