/*
 * Parses a login reply: the common reply fields first, then, unless readException returns true,
 * the required serverRedirection object as a ProfileInfo.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class LoginResult extends DialogReply {
	
	private ProfileInfo serverRedirection;
	
	LoginResult(JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		// No readRedirection check runs here, unlike the other replies.
		if (!readException(jsonObject)) {
			this.setServerRedirection(new ProfileInfo(jsonObject.getJSONObject("serverRedirection")));
		}
	}

	public final ProfileInfo getServerRedirection() {
		return serverRedirection;
	}

	private void setServerRedirection(ProfileInfo serverRedirection) {
		this.serverRedirection = serverRedirection;
	}
	
	

}
