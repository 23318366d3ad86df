/*
 * Assembles a combined editor response from up to three optional sub-results: menu definitions,
 * pane definition and editor model. Each is stored in its inherited or own field only when its key
 * exists.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class EditorResult extends MenuAndPaneResult {

	private EditorModelResult editorModelResult;

	EditorResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		if (jsonObject.has("getMenuDefsResult")) {
			this.setMenuDefsResult(new MenuDefList(jsonObject.getJSONObject("getMenuDefsResult")));
		}
		if (jsonObject.has("getPaneDefResult")) {
			this.setPaneDefResult(new PaneDefResult(jsonObject.getJSONObject("getPaneDefResult")));
		}
		// Only this sub-result receives the session context; an absent key leaves its field null.
		if (jsonObject.has("openEditorModelResult")) {
			this.setEditorModelResult(new EditorModelResult(sessionContext,
					jsonObject.getJSONObject("openEditorModelResult")));
		}
	}

	final public EditorModelResult getEditorModelResult() {
		return editorModelResult;
	}

	final public void setEditorModelResult(EditorModelResult editorModelResult) {
		this.editorModelResult = editorModelResult;
	}

}
