/*
 * Extends the property definition set with an optional default action id and optional sort
 * definitions; the parent constructor parses "propertyDefs" first. Absent keys leave the fields
 * null.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Collections;
import java.util.List;

public class QueryRecordDef extends PropertyDefsDef {

	QueryRecordDef(JSONObject ws) throws JSONException {
		super(ws);
		if(ws.has("defaultActionId")) {
			setDefaultActionId( ws.getString("defaultActionId") );
		}
		if(ws.has("sortPropertyDefs")) {
			// Parsing and tag checking of the sort list are left to the SortPropertyDef list
			// parser.
			setSortPropertyDefs(SortPropertyDef.SortPropertyDefList.parseList(ws.getJSONObject("sortPropertyDefs")));
		}
	}
	
	public final String getDefaultActionId() {
		return defaultActionId;
	}

	private void setDefaultActionId(String defaultActionId) {
		this.defaultActionId = defaultActionId;
	}
	
	public List<SortPropertyDef> getSortPropertyDefs() {
		return sortPropertyDefs;
	}

	/**
	 * Wraps the parsed list read-only without copying it.
	 */
	private void setSortPropertyDefs(List<SortPropertyDef> sortPropertyDefs) {
		this.sortPropertyDefs = Collections.unmodifiableList(sortPropertyDefs);
	}

	private String defaultActionId;		
	private List<SortPropertyDef> sortPropertyDefs;
}
