package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell whose text is substituted from the record; all parsing is left to ComponentDef.
 */
public class SubstitutionCellValueDef extends ComponentDef {

	SubstitutionCellValueDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
