package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class EditorResult extends MenuAndPaneResult {

	private EditorModelResult editorModelResult;

	/**
	 * Each part is optional and stays null when its key is missing.
	 */
	EditorResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		if (jsonObject.hasProperty("getMenuDefsResult")) {
			this.setMenuDefsResult(new MenuDefList(jsonObject.getObject("getMenuDefsResult")));
		}
		if (jsonObject.hasProperty("getPaneDefResult")) {
			this.setPaneDefResult(new PaneDefResult(jsonObject.getObject("getPaneDefResult")));
		}
		if (jsonObject.hasProperty("openEditorModelResult")) {
			// Only this part takes the session context, because its reply can be an error or a
			// redirection.
			this.setEditorModelResult(new EditorModelResult(sessionContext,
					jsonObject.getObject("openEditorModelResult")));
		}
	}

	final public EditorModelResult getEditorModelResult() {
		return editorModelResult;
	}

	final public void setEditorModelResult(EditorModelResult editorModelResult) {
		this.editorModelResult = editorModelResult;
	}

}
