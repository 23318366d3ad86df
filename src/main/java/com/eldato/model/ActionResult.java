package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries nothing beyond what Response parses. Exception and redirection replies are only
 * detected, and a normal reply adds no fields.
 */
public class ActionResult extends Response {

	public ActionResult(SessionContext session, JSONObject ws) throws JSONException {
		super(ws);
		if (readException(ws)) {
			// exception reply, nothing more to read
		} else if (readRedirection(session, ws)) {
			// redirection reply, nothing more to read
		} else if (getValue() instanceof JSONObject) {
			// An object value carries the session the action switched to.
			this.sessionData = new ServiceResult(session.getSystemContext(), (JSONObject) getValue());
		}
	}

	private ServiceResult sessionData;

	public final ServiceResult getSessionData() {
		return sessionData;
	}
}
