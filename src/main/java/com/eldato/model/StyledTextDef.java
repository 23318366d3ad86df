/*
 * Styled text definition that reads only the optional style inherited from StyledDef.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StyledTextDef extends StyledDef {
	
	StyledTextDef(JSONObject jsonValue) throws JSONException {
		super(jsonValue);
		
	}

}
