/*
 * Parses one cell value definition from its JSON object, building a typed sub-definition for each
 * optional key present and requiring a type string. The nested reader turns a typed list object
 * into an unmodifiable list of these definitions, checking the list type tag before it reads the
 * values array.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

/** 
 * Describes the layout for a single display item: whichever cell value definitions
 * the reply carries, plus the item's type.
 */
public class CellValueDef extends WsObject {
	
	/**
	 * Each sub-definition stays null when its key is missing from the JSON, so callers of the
	 * getters must allow for null.
	 */
	private FieldDef attributeCellValueDef;
	private ForcedLineCellValueDef forcedLineCellValueDef;

	private LabelDef labelCellValueDef;
	private SubstitutionCellValueDef substitutionCellValueDef;
	private TabCellValueDef tabCellValueDef;
	
	private String type;
		
	/**
	 * The sub-definitions are built before type is read, so a missing type throws JSONException
	 * only after they have been parsed, and the partly filled object is discarded.
	 */
	CellValueDef(JSONObject cellValueDef) throws JSONException {
		
		if (cellValueDef.has("attributeCellValueDef")) {
			this.setAttributeCellValueDef(new FieldDef(cellValueDef.getJSONObject("attributeCellValueDef")));
		}
		if (cellValueDef.has("forcedLineCellValueDef")) {
			this.setForcedLineCellValueDef(new ForcedLineCellValueDef(cellValueDef.getJSONObject("forcedLineCellValueDef")));
		}
		if (cellValueDef.has("labelCellValueDef")) {
			this.setLabelCellValueDef(new LabelDef(cellValueDef.getJSONObject("labelCellValueDef")));
		}
		if (cellValueDef.has("substitutionCellValueDef")) {
			this.setSubstitutionCellValueDef(new SubstitutionCellValueDef(cellValueDef.getJSONObject("substitutionCellValueDef")));
		}
		if (cellValueDef.has("tabCellValueDef")) {			 
			this.setTabCellValueDef(new TabCellValueDef(cellValueDef.getJSONObject("tabCellValueDef")));
		}
		
		this.setType(cellValueDef.getString("type"));
	}
	
	public final FieldDef getAttributeCellValueDef() {
		return attributeCellValueDef;
	}	
	
	private void setAttributeCellValueDef(FieldDef attributeCellValueDef) {
		this.attributeCellValueDef = attributeCellValueDef;
	}

	private void setForcedLineCellValueDef(ForcedLineCellValueDef forcedLineCellValueDef) {
		this.forcedLineCellValueDef = forcedLineCellValueDef;
	}
	
	public final LabelDef getLabelCellValueDef() {
		return labelCellValueDef;
	}	
	
	private void setLabelCellValueDef(LabelDef labelCellValueDef) {
		this.labelCellValueDef = labelCellValueDef;
	}
	
	private void setSubstitutionCellValueDef(
			SubstitutionCellValueDef substitutionCellValueDef) {
		this.substitutionCellValueDef = substitutionCellValueDef;
	}
	
	private void setTabCellValueDef(TabCellValueDef tabCellValueDef) {
		this.tabCellValueDef = tabCellValueDef;
	}

	public final String getType() {
		return type;
	}
	
	private void setType(String type) {
		this.type = type;
	}

	static final class CellValueDefListReader {
		
		/**
		 * Expects an object with WS_LTYPE set to WSCellValueDef and a values array. Any other type
		 * tag throws IllegalArgumentException, and a bad element throws JSONException, so one bad
		 * entry fails the whole list.
		 */
		static final List<CellValueDef> parseList(JSONObject list) throws JSONException {
					
			String listType = list.getString("WS_LTYPE");	
			if (!listType.equals("WSCellValueDef")) {
				throw new IllegalArgumentException("List type must be WSCellValueDef");
			}		

			JSONArray serviceList = list.getJSONArray("values");
			List<CellValueDef> cellValueDefs = new ArrayList<CellValueDef>(serviceList.length());
			for (int i = 0; i < serviceList.length(); i++ ) {
				CellValueDef cellValueDef = new CellValueDef(serviceList.getJSONObject(i));
				cellValueDefs.add(cellValueDef);
			}
			
			// Callers can't change the result; an empty values array gives an empty list.
			return Collections.unmodifiableList(cellValueDefs);
		}
	}

}
