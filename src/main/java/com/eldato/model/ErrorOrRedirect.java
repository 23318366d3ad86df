package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts only exception or redirection replies.
 */
public class ErrorOrRedirect extends DialogReply {

	ErrorOrRedirect(SessionContext session, JSONObject ws) throws JSONException {
		this.readFields(ws);
		if (readException(ws)) {
			// exception reply, nothing more to read
		} else if (readRedirection(session, ws)) {
			// redirection reply, nothing more to read
		} else {
			// Thrown for any ordinary reply, so callers must use this type only when a normal
			// payload is not expected.
			throw new RuntimeException("Expected Exception or Redireciton");
		}
	}


}
