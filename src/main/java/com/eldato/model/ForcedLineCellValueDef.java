package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell that forces a line break in a details row; all parsing is left to ComponentDef.
 */
public class ForcedLineCellValueDef extends ComponentDef {

	ForcedLineCellValueDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
