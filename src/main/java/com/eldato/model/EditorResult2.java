package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class EditorResult2 extends Response {
	
	EditorResult2(Session session, c_2 ws) throws b_2 {
		super(ws);
		if (isException(ws)) {
			// exception reply, nothing more to read
		} else if (isRedirection(session, ws)) {
			// redirection reply, nothing more to read
		}  else {
			this.setEditorRecord(new EditorRecord(ws.f("editorRecord")));
			this.setEditorRecordDef(new EditorRecordDef(ws.f("editorRecordDef")));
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
