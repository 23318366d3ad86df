package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class BrowserDef extends PaneDef {

	private String descriptionProperty;
	private String urlProperty;

	/**
	 * The key is "URLProperty", in that exact case. The description property is optional and stays
	 * null when absent.
	 */
	BrowserDef(NoValue jsonObject) throws ServiceException {
		super(jsonObject);
		this.setUrlProperty( jsonObject.getString("URLProperty"));
		if (jsonObject.hasProperty("descriptionProperty")) {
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
