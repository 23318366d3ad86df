/*
 * Property definition that adds nothing to StyledDef; the superclass parses the whole JSON object.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicProperty extends StyledDef {

	BasicProperty(JSONObject noValue) throws JSONException {
		super(noValue);
	}

}
