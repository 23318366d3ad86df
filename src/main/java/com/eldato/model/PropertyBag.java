package com.eldato.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.app.data.NoValue;
import com.app.data.ServiceException;

public class PropertyBag extends DialogReply implements Serializable
{
	private Map<String, String> properties = new HashMap<String, String>();
	
	public PropertyBag() {
		
	}
	
	public PropertyBag(NoValue propertyBagValue) throws ServiceException {			
		
		// A missing or empty "value" is skipped, so the value set by the parent class is left as
		// it is.
		if (propertyBagValue.hasProperty("value")) {
			String value = propertyBagValue.getString("value");
			if (value != null && !value.isEmpty()) {
				this.setValue(value);
			}
		}
		
		// Without a "properties" entry the bag keeps the empty HashMap it was created with.
		if (propertyBagValue.hasProperty("properties")) {
			properties = MapReader.readMap(propertyBagValue.getNoValue("properties"));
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
		
		return (this.getPropertyMap() != null) ? this.getPropertyMap().toString() : "";
	}
}
