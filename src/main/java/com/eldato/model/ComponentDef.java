package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the cell components of a details row; the style is read by StyledDef.
 */
public abstract class ComponentDef extends StyledDef {

	ComponentDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
