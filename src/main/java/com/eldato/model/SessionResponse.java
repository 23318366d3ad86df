package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Class which holds the server reply to a session related command
 * */
public class SessionResponse extends DialogReply {

	/**
	 * Carries only timing fields, an exception or a redirection; a successful reply adds nothing
	 * more.
	 */
	SessionResponse(SessionContext sessionContext, c_2 noValue) throws b_2 {
		this.readFields(noValue);

		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
			}
		}
	}

}
