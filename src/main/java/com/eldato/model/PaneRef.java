/*
 * Reads a pane reference from JSON, requiring "paneId", "name", "title" and "type"; any missing
 * key throws JSONException. The id string is wrapped in a PaneId and exposed through getPaneRef.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PaneRef {
	
	PaneRef(JSONObject ws) throws JSONException {
		setPaneRef(new PaneId(ws.getString("paneId")));
		setName(ws.getString("name"));
		setTitle(ws.getString("title"));
		setType(ws.getString("type"));
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final PaneId getPaneRef() {
		return paneRef;
	}

	public final void setPaneRef(PaneId paneRef) {
		this.paneRef = paneRef;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setType(String type) {
		this.type = type;
	}

	private String name;
	private PaneId paneRef;
	private String title;
	private String type; 

}
