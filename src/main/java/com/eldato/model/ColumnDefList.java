/*
 * Parses a reply that holds a typed list of column definitions plus a columns style string; each
 * list entry becomes a ColumnDef, kept in JSON order.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

public class ColumnDefList extends DialogReply {

	private List<ColumnDef> columns;
	private String columnsStyle;

	ColumnDefList(JSONObject jsonObject) throws JSONException {
		
		JSONObject colsObj = jsonObject.getJSONObject("columns");
		String listType = (String) colsObj.getString("WS_LTYPE");
		// The columns object must tag its list as WSColumnDef; any other tag aborts with
		// IllegalArgumentException before any entry is read.
		if (!listType.equals("WSColumnDef")) {
			throw new IllegalArgumentException("Expected list type of WSColumnDef: " + listType);
		}
		JSONArray colsArray = colsObj.getJSONArray("values");
		List<ColumnDef> coldefs = new ArrayList<ColumnDef>(colsArray.length());
		for(int i=0; i < colsArray.length(); i++) {
			ColumnDef colDef = new ColumnDef(colsArray.getJSONObject(i));
			coldefs.add(colDef);
		}
		this.setColumns(coldefs);	
		
		// Read after the columns, and required: getString throws JSONException if columnsStyle is
		// missing.
		String cols = jsonObject.getString("columnsStyle");
		this.setColumnsStyle(cols);
	}
	
	final public List<ColumnDef> getColumns() {
		return columns;
	}

	private void setColumns(List<ColumnDef> columns) {
		this.columns = columns;
	}

	private void setColumnsStyle(String columnsStyle) {
		this.columnsStyle = columnsStyle;
	}
}
