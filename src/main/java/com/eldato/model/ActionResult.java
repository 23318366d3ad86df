package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Carries nothing beyond what Response parses. Exception and redirection replies are only
 * detected, and a normal reply adds no fields.
 */
public class ActionResult extends Response {

	public ActionResult(Session session, c_2 ws) throws b_2 {
		super(ws);
		if (isException(ws)) {
			// exception reply, nothing more to read
		} else if (isRedirection(session, ws)) {
			// redirection reply, nothing more to read
		}
	}
}
