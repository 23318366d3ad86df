/*
 * Holds the profile token and server path read from a server JSON object. Both keys are required,
 * so if either is missing the constructor throws JSONException and no partly filled instance is
 * returned.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo extends WsObject {
	
	private String profileToken;
	private String serverPath;

	ProfileInfo(JSONObject noValue) throws JSONException {
		setProfileToken(noValue.getString("profileToken"));
		setServerPath(noValue.getString("serverPath"));
	}

	public final String getProfileToken() {
		return profileToken;
	}

	private void setProfileToken(String profileToken) {
		this.profileToken = profileToken;
	}

	public final String getServerPath() {
		return serverPath;
	}

	private void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

}
