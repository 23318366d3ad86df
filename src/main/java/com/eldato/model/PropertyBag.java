/*
 * A reply carrying a string map, plus an optional value that is passed to DialogReply.setValue
 * only when it is non-empty.
 */
package com.eldato.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONException;

public class PropertyBag extends DialogReply implements Serializable
{
	/**
	 * Starts empty; the JSON constructor replaces it when properties is present, and the map
	 * constructor stores the given map itself, which may be null.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	
	public PropertyBag() {
		
	}
	
	public PropertyBag(JSONObject propertyBagValue) throws JSONException {			
		
		if (propertyBagValue.has("value")) {
			String value = propertyBagValue.getString("value");
			if (value != null && !value.isEmpty()) {
				this.setValue(value);
			}
		}
		
		if (propertyBagValue.has("properties")) {
			properties = PropertyCodec.jsonToStringMap(propertyBagValue.getJSONObject("properties"));
		}	
	}

	public PropertyBag(Map<String, String> properties) {
		this.properties = properties;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	@Override
	public String toString() {
		
		return (this.getProperties() != null) ? this.getProperties().toString() : "";
	}
}
