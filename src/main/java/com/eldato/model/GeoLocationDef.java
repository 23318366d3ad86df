package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geo location pane definition; all parsing is left to PaneDef.
 */
public class GeoLocationDef extends PaneDef {

	GeoLocationDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
}
