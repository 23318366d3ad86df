/*
 * Base for dialog replies that also carry a string map of dialog properties, read from
 * dialogProperties when that key is present.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Map;

public abstract class Response extends DialogReply {

	/**
	 * Initialised here so it is never null; setDialogProperties clears and refills this same
	 * instance, so holders of getDialogProperties see the new values.
	 */
	private DialogProperties dialogProperties = new DialogProperties();

	Response() {
		super();
	}
	
	Response(JSONObject jsonObject) throws JSONException {
		readFields(jsonObject);
		if(jsonObject.has("dialogProperties")) {
		  setDialogProperties(PropertyCodec.jsonToStringMap(jsonObject.getJSONObject("dialogProperties")));	
		}
	}

	public DialogProperties getDialogProperties() {
		return dialogProperties;
	}
	
	public final void setDialogProperties(Map<String,String> props) {
		this.dialogProperties.clear();
		this.dialogProperties.putAll(props);
	}
	
}
