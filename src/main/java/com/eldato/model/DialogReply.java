/*
 * Common base for server replies. Subclass constructors call readFields, readException and
 * readRedirection to fill the timing figures, debug strings, raw value, and either a
 * ServerException or a redirecting DialogResponse. Callers test hasException and hasRedirection
 * before relying on the subclass's own payload.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that must be extended by any object that represents a reply to a service command
 * */
public abstract class DialogReply {

	/**
	 * The connector timings start at -1, and readFields also writes -1 when the JSON lacks them,
	 * so -1 means not reported.
	 */
	private int connectorCallTime = -1;
	private int connectorElapsedTime = -1;
	private int connectorResultTime = -1;
	/**
	 * Has no field default, so it is 0 until readFields runs, and -1 afterwards if the reply has
	 * no elapsedTime.
	 */
	private int elapsedTime;
	private ServerException exception;
	private DialogResponse redirection;
	private String callString;
	private String resultString;
	private Object value; // This holds the raw value of a response
							// object based on the reply's json

	private void setCallString(String pValue) {
		callString = pValue;
	}

	private final void setConnectorCallTime(int pValue) {
		connectorCallTime = pValue;
	}

	private final void setConnectorElapsedTime(int pValue) {
		connectorElapsedTime = pValue;
	}

	private void setResultString(String pValue) {
		resultString = pValue;
	}

	private final void setConnectorResultTime(int pValue) {
		connectorResultTime = pValue;
	}

	private final void setElapsedTime(int pValue) {
		elapsedTime = pValue;
	}

	public final ServerException getException() {
		return this.exception;
	}

	protected final void setException(ServerException pValue) {
		this.exception = pValue;
	}

	public final DialogResponse getRedirection() {
		return this.redirection;
	}

	protected final void setRedirection(DialogResponse pValue) {
		this.redirection = pValue;
	}

	public final Object getValue() {
		return this.value;
	}

	protected final void setValue(Object pValue) {
		this.value = pValue;
	}

	DialogReply() {
	}

	public final boolean hasException() {
		return this.getException() != null;
	}

	public final boolean hasRedirection() {
		return this.getRedirection() != null;
	}

	/**
	 * A true result tells the subclass constructor to skip reading its payload, so a reply with an
	 * exception leaves those payload fields null.
	 */
	protected final boolean readException(JSONObject noValue) throws JSONException {
		boolean haveException = false;
		if (noValue.has("exception")) {
			this.setException(new ServerException(noValue.getJSONObject("exception")));
			haveException = true;
		}
		return haveException;
	}

	/**
	 * The session context is handed to the nested DialogResponse constructor. As with
	 * readException, a true result stops the subclass from reading its payload.
	 */
	protected final boolean readRedirection(SessionContext sessionContext, JSONObject noValue) throws JSONException {
		boolean haveRedirection = false;
		if (noValue.has("redirection")) {
			this.setRedirection(new DialogResponse(sessionContext, noValue.getJSONObject("redirection")));
			haveRedirection = true;
		}
		return haveRedirection;
	}

	/**
	 * Every key is optional. Absent timings become -1, and an absent connectorCallString,
	 * connectorResultString or value leaves that field as it was.
	 */
	protected final void readFields(JSONObject noValue) throws JSONException {
		this.setElapsedTime(noValue.optInt("elapsedTime", -1));
		this.setConnectorCallTime(noValue.optInt("connectorCallTime", -1));
		this.setConnectorResultTime(noValue.optInt("connectorResultTime", -1));
		this.setConnectorElapsedTime(noValue.optInt("connectorElapsedTime", -1));

		if (noValue.has("connectorCallString"))
			setCallString(noValue.getString("connectorCallString"));

		if (noValue.has("connectorResultString"))
			setResultString(noValue.getString("connectorResultString"));

		if (noValue.has("value"))
			setValue(noValue.get("value"));
	}

}
