/*
 * Reads a map pane definition. On top of the PaneDef fields, it records the names of the
 * properties that supply description, street, city, state, postal code, latitude and longitude.
 * Each is optional and is read with optString and a null default, so an absent key leaves its
 * field null rather than empty.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class MapDef extends PaneDef  {

	private String descriptionProperty;
	private String cityProperty;
	private String latitudeProperty;
	private String longitudeProperty;
	private String postalCodeProperty;
	private String stateProperty;
	private String streetProperty;

	/**
	 * Each optString call returns null for a missing key, so none of these keys can make
	 * construction fail beyond what PaneDef requires.
	 */
	MapDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		this.setDescriptionProperty(jsonObject.optString("descrptionProperty", null));
		this.setCityProperty( jsonObject.optString("cityProperty", null));
		this.setLatitudeProperty( jsonObject.optString("latitudeProperty", null));
		this.setLongitudeProperty( jsonObject.optString("longitudeProperty", null));
		this.setPostalCodeProperty( jsonObject.optString("postalCodeProperty", null));
		this.setStateProperty( jsonObject.optString("stateProperty", null));
		this.setStreetProperty( jsonObject.optString("streetProperty", null));
	}
	
	public String getDescriptionProperty() {
		return descriptionProperty;
	}
	
	public void setDescriptionProperty(String descriptionProperty) {
		this.descriptionProperty = descriptionProperty;
	}
	
	public void setCityProperty(String cityProperty) {
		this.cityProperty = cityProperty;
	}

	public String getLatitudeProperty() {
		return latitudeProperty;
	}

	public void setLatitudeProperty(String latitudeProperty) {
		this.latitudeProperty = latitudeProperty;
	}

	public String getLongitudeProperty() {
		return longitudeProperty;
	}

	public void setLongitudeProperty(String longitudeProperty) {
		this.longitudeProperty = longitudeProperty;
	}

	public void setPostalCodeProperty(String postalCodeProperty) {
		this.postalCodeProperty = postalCodeProperty;
	}

	public void setStateProperty(String stateProperty) {
		this.stateProperty = stateProperty;
	}

	public void setStreetProperty(String streetProperty) {
		this.streetProperty = streetProperty;
	}
	
	
}
