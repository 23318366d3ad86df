package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class EditorPane extends Response {

	private EditorRecordDef editorRecordDef;
	
	/**
	 * When readException reports true, editorRecordDef is never set and its getter returns null.
	 */
	public EditorPane(c_2 jsonValue) throws b_2 {
		super(jsonValue);
		if(!readException(jsonValue)) {
			setEditorRecordDef(new EditorRecordDef(jsonValue.f("editorRecordDef")));
		}
	}

	public final EditorRecordDef getEditorRecordDef() {
		return editorRecordDef;
	}

	public final void setEditorRecordDef(EditorRecordDef editorRecordDefini) {
		this.editorRecordDef = editorRecordDefini;
	}
	
}
