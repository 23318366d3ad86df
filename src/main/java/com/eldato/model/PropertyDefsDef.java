/*
 * Parses an optional "propertyDefs" list into an unmodifiable list of property definitions; when
 * the key is absent getPropertyDefs returns null rather than an empty list.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyDefsDef extends WsObject {
				
	PropertyDefsDef(JSONObject ws) throws JSONException {
		if(ws.has("propertyDefs")) {
			setPropertyDefs(PropertyDef2.ListParser.parseList( ws.getJSONObject("propertyDefs") ));
		}
	}

	public final List<PropertyDef2> getPropertyDefs() {
		return propertyDefs;
	}

	/**
	 * Copies before wrapping, so the stored list does not follow later changes to the argument.
	 */
	private void setPropertyDefs(List<PropertyDef2> propertyDefs) {
		this.propertyDefs = Collections.unmodifiableList( new ArrayList<PropertyDef2>
				(propertyDefs) );
	}

	private List<PropertyDef2> propertyDefs;
}
