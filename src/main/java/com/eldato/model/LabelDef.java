/*
 * Reads a label component: the ComponentDef fields, then an optional value text that is null when
 * the JSON omits it.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class LabelDef extends ComponentDef {

	private String value;

	LabelDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		this.setValue(jsonObject.optString("value", null));
	}

	final public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
}
