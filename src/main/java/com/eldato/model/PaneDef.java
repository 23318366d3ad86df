/*
 * Abstract base for pane definitions. It reads the fields every pane shares, paneId, name and
 * title, each of them required; subclasses call this constructor before reading their own keys.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public abstract class PaneDef extends WsObject {
	
	private String name;
	private PaneId pane;
	private String title;

	PaneDef(JSONObject jsonObject) throws JSONException {
		super();
		// The raw paneId string is wrapped in a PaneId before it is stored.
		setPane(new PaneId(jsonObject.getString("paneId")));
		setName(jsonObject.getString("name"));
		setTitle(jsonObject.getString("title"));
	}
	
	final public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	final public PaneId getPaneId() {
		return pane;
	}

	private void setPane(PaneId paneId) {
		this.pane = paneId;
	}

	final public String getTitle() {
		return title;
	}

	private void setTitle(String title) {
		this.title = title;
	}
}
