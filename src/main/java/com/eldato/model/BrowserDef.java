/*
 * Reads a browser-style pane definition from JSON: PaneDef supplies the shared pane fields, then
 * the key URLProperty, which must be present, and descriptionProperty, which is optional.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class BrowserDef extends PaneDef {

	private String descriptionProperty;
	private String urlProperty;

	BrowserDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		this.setUrlProperty( jsonObject.getString("URLProperty"));
		// Only set when present, so descriptionProperty stays null otherwise.
		if (jsonObject.has("descriptionProperty")) {
			this.setDescriptionProperty(jsonObject.getString("descriptionProperty"));
		}
	}
	
	public String getDescriptionProperty() {
		return descriptionProperty;
	}
	
	public void setDescriptionProperty(String descriptionProperty) {
		this.descriptionProperty = descriptionProperty;
	}
	
	public String getUrlProperty() {
		return urlProperty;
	}
	
	public void setUrlProperty(String urlProperty) {
		this.urlProperty = urlProperty;
	}

}
