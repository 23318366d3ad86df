/*
 * Geo fix pane definition that reads only the fields PaneDef reads.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFixDef extends PaneDef {

	GeoFixDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
