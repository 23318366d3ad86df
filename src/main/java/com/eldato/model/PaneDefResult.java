/*
 * Wraps a reply whose required paneDef object is parsed into a PaneDef2; no common reply fields or
 * exception are read here.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class PaneDefResult extends DialogReply {

	private PaneDef2 paneDef;

	PaneDefResult(JSONObject jsonObject) throws JSONException {
		super();
		this.setPaneDef(new PaneDef2(jsonObject.getJSONObject("paneDef")));
	}

	final public PaneDef2 getPaneDef() {
		return paneDef;
	}

	final public void setPaneDef(PaneDef2 paneDef) {
		this.paneDef = paneDef;
	}
	
	
}
