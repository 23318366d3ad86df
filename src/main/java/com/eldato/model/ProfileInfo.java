package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Both fields come straight from the reply and cannot change afterwards, since the setters are
 * private.
 */
public class ProfileInfo extends WsObject {
	
	private String profileToken;
	private String serverPath;

	ProfileInfo(c_2 noValue) throws b_2 {
		setProfileToken(noValue.h("profileToken"));
		setServerPath(noValue.h("serverPath"));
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
