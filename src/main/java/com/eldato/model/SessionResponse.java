package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds the server reply to a session related command
 * */
public class SessionResponse extends DialogReply {

	/**
	 * Carries only timing fields, an exception or a redirection; a successful reply adds nothing
	 * more.
	 */
	SessionResponse(SessionContext sessionContext, JSONObject noValue) throws JSONException {
		this.readFields(noValue);

		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
			}
		}
	}

}
