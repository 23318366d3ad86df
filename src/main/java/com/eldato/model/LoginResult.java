package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class LoginResult extends DialogReply {
	
	private ServerRedirection serverRedirection;
	
	/**
	 * Checks only for errors, not redirection. On an error reply, getServerRedirection returns
	 * null.
	 */
	LoginResult(NoValue jsonObject) throws ServiceException {
		super();
		this.initReply(jsonObject);
		if (!isError(jsonObject)) {
			this.setServerRedirection(new ServerRedirection(jsonObject.getObject("serverRedirection")));
		}
	}

	public final ServerRedirection getServerRedirection() {
		return serverRedirection;
	}

	private void setServerRedirection(ServerRedirection serverRedirection) {
		this.serverRedirection = serverRedirection;
	}
	
	

}
