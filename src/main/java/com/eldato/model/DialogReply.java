package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Abstract class that must be extended by any object that represents a reply to a service command
 * */
public abstract class DialogReply {

	/**
	 * The connector times start at -1. elapsedTime starts at 0 and becomes -1 only through
	 * readFields, which passes -1 to every timing read.
	 */
	private int connectorCallTime = -1;
	private int connectorElapsedTime = -1;
	private int connectorResultTime = -1;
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
	 * Returns true only when an exception was stored. Subclass constructors use that result to
	 * skip the rest of parsing, so a reply with an exception never fills its payload.
	 */
	protected final boolean readException(c_2 noValue) throws b_2 {
		boolean haveException = false;
		if (noValue.i("exception")) {
			this.setException(new ServerException(noValue.f("exception")));
			haveException = true;
		}
		return haveException;
	}

	/**
	 * Same contract as readException: true means a redirection was stored and payload parsing
	 * should stop. Callers check exceptions first, so a redirection is read only when no exception
	 * was present.
	 */
	protected final boolean readRedirection(SessionContext sessionContext, c_2 noValue) throws b_2 {
		boolean haveRedirection = false;
		if (noValue.i("redirection")) {
			this.setRedirection(new DialogResponse(sessionContext, noValue.f("redirection")));
			haveRedirection = true;
		}
		return haveRedirection;
	}

	/**
	 * Subclasses call this before readException. callString, resultString and value are set only
	 * when their key passes the i check; otherwise they stay null.
	 */
	protected final void readFields(c_2 noValue) throws b_2 {
		this.setElapsedTime(noValue.a("elapsedTime", -1));
		this.setConnectorCallTime(noValue.a("connectorCallTime", -1));
		this.setConnectorResultTime(noValue.a("connectorResultTime", -1));
		this.setConnectorElapsedTime(noValue.a("connectorElapsedTime", -1));

		if (noValue.i("connectorCallString"))
			setCallString(noValue.h("connectorCallString"));

		if (noValue.i("connectorResultString"))
			setResultString(noValue.h("connectorResultString"));

		if (noValue.i("value"))
			setValue(noValue.a("value"));
	}

}
