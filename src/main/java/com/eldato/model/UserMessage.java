package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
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

	UserMessage(c_2 noValue) throws b_2 {

		this.setMessage(noValue.a("message", (String) null));
		this.setMessageType(noValue.a("messageType", (String) null));
		this.setExplanation(noValue.a("explanation", (String) null));
		this.setPropertyNames(PropertyCodec.jsonToStringList(noValue.l("propertyNames")));
	}

	/**
	 * messageType may be null, hence the guard. The match is case-sensitive, so "info" counts as
	 * neither info nor warning.
	 */
	public boolean isInfo() {
		return this.getMessageType() != null && this.getMessageType().equals("INFO");
	}

	public boolean isWarning() {
		return this.getMessageType() != null && this.getMessageType().equals("WARNING");
	}

}
