/*
 * Wraps the definitions found one level down: the values key holds a typed list object whose own
 * values array is parsed by CellValueDefListReader.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;

public class CellValueList extends WsObject {
	
	private List<CellValueDef> cellValueDefs;
	
	CellValueList(JSONObject list) throws JSONException {
		
		List<CellValueDef> values = CellValueDef.CellValueDefListReader.parseList(list.getJSONObject("values"));
		this.setCellValueDefs(values);
	}

	public final List<CellValueDef> getCellValueDefs() {
		return cellValueDefs;
	}
	
	/**
	 * Copies into a new list before wrapping it, so the stored list is read-only.
	 */
	private void setCellValueDefs(List<CellValueDef> value) {
		this.cellValueDefs = Collections.unmodifiableList(new ArrayList<CellValueDef>(value));
	}

}
