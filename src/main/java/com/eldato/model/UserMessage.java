/*
 * Message for the user, read from a server JSON object, with a type, an explanation and a list of
 * property names. The text fields are optional and stay null when absent. isInfo and isWarning
 * compare the type exactly, so a lowercase info or a null type yields false.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;

public class UserMessage extends WsObject {
	private String message;
	private String messageType;
	private String explanation;
	private List<String> propertyNames;

	private void setExplanation(String pValue) {
		this.explanation = pValue;
	}

	public final String getMessage() {
		return this.message;
	}

	private void setMessage(String pValue) {
		this.message = pValue;
	}

	public final String getMessageType() {
		return this.messageType;
	}

	public final void setMessageType(String pValue) {
		this.messageType = pValue;
	}

	private void setPropertyNames(List<String> pValue) {
		this.propertyNames = pValue;
	}

	UserMessage(JSONObject noValue) throws JSONException {

		this.setMessage(noValue.optString("message", (String) null));
		this.setMessageType(noValue.optString("messageType", (String) null));
		this.setExplanation(noValue.optString("explanation", (String) null));
		// optJSONObject yields null when propertyNames is absent or is not an object, and that
		// null is what PropertyCodec.jsonToStringList receives.
		this.setPropertyNames(PropertyCodec.jsonToStringList(noValue.optJSONObject("propertyNames")));
	}

	public boolean isInfo() {
		return this.getMessageType() != null && this.getMessageType().equals("INFO");
	}

	public boolean isWarning() {
		return this.getMessageType() != null && this.getMessageType().equals("WARNING");
	}

}
