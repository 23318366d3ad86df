package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class LoginResult extends DialogReply {
	
	private ServerRedirection serverRedirection;
	
	/**
	 * Checks only for errors, not redirection. On an error reply, getServerRedirection returns
	 * null.
	 */
	LoginResult(JSONObject jsonObject) throws JSONException {
		super();
		this.initReply(jsonObject);
		if (!isError(jsonObject)) {
			this.setServerRedirection(new ServerRedirection(jsonObject.getJSONObject("serverRedirection")));
		}
	}

	public final ServerRedirection getServerRedirection() {
		return serverRedirection;
	}

	private void setServerRedirection(ServerRedirection serverRedirection) {
		this.serverRedirection = serverRedirection;
	}
	
	

}
