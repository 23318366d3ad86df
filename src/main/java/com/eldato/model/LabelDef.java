package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class LabelDef extends ComponentDef {

	private String value;

	LabelDef(NoValue jsonObject) throws ServiceException {
		super(jsonObject);
		// The value may be null.
		this.setValue(jsonObject.getNullableString("value"));
	}

	final public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
}
