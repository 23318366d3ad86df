/*
 * A pane definition that holds only the shared PaneDef fields, nothing else.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class SimplePaneDef extends PaneDef {

	SimplePaneDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}

}
