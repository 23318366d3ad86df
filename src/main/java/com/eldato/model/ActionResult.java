package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries nothing beyond what Response parses. Exception and redirection replies are only
 * detected, and a normal reply adds no fields.
 */
public class ActionResult extends Response {

	public ActionResult(Session session, JSONObject ws) throws JSONException {
		super(ws);
		if (isException(ws)) {
			// exception reply, nothing more to read
		} else if (isRedirection(session, ws)) {
			// redirection reply, nothing more to read
		}
	}
}
