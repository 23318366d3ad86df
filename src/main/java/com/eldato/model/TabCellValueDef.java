package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell that moves to the next tab stop of a details row; all parsing is left to ComponentDef.
 */
public class TabCellValueDef extends ComponentDef {

	TabCellValueDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
