/*
 * Base for JSON-built definitions that carry an optional style string, left null when the style
 * key is absent.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StyledDef extends WsObject {
	
	private String style;

	StyledDef(JSONObject jsonObject) throws JSONException {
		if(jsonObject.has("style")) {
			setStyle(jsonObject.getString("style"));
		}
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}
