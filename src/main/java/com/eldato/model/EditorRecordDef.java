package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor record definition; all parsing happens in PropertyDefsDef.
 */
public class EditorRecordDef extends PropertyDefsDef {

	EditorRecordDef(final JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
	
}
