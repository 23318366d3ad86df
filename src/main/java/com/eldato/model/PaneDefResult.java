package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class PaneDefResult extends DialogReply {

	private PaneDef2 paneDef;

	/**
	 * "paneDef" is read unconditionally; there is no error or redirection check here.
	 */
	PaneDefResult(NoValue jsonObject) throws ServiceException {
		super();
		this.setPaneDef(new PaneDef2(jsonObject.getObject("paneDef")));
	}

	final public PaneDef2 getPaneDef() {
		return paneDef;
	}

	final public void setPaneDef(PaneDef2 paneDef) {
		this.paneDef = paneDef;
	}
	
	
}
