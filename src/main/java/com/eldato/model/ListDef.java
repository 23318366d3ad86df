/*
 * Reads a list pane definition: a required style string, plus an optional initial column count and
 * overrideGML text, on top of the PaneDef fields.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class ListDef extends PaneDef {


	public enum Style {
		TABULAR, DETAILS_FORM, DEFAULT, FORM
	}

	/**
	 * Defaults to 3 when the JSON omits initialColumns.
	 */
	private int initialColumns = 3;
	private String overrideGML;
	private String style;

	ListDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// Stored as the raw string; the constructor does not convert it to the Style enum values.
		this.setStyle(jsonObject.getString("style"));
		if (jsonObject.has("initialColumns")) {
			this.setInitialColumns(jsonObject.getInt("initialColumns"));
		}
		if (jsonObject.has("overrideGML")) {
			this.setOverrideGML(jsonObject.getString("overrideGML"));
		}
	}
	
	public int getInitialColumns() {
		return initialColumns;
	}
	
	public void setInitialColumns(int initialColumns) {
		this.initialColumns = initialColumns;
	}
	
	public String getOverrideGML() {
		return overrideGML;
	}

	private void setOverrideGML(String overrideGML) {
		this.overrideGML = overrideGML;
	}
	
	public String getStyle() {
		return style;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}


}
