package com.eldato.model;

import java.util.Collections;
import java.util.List;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class StringListResult extends DialogReply {

	private List<String> stringList;

	/**
	 * On an error or redirection reply, getStringList returns null.
	 */
	StringListResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		this.initReply(jsonObject);
		if (!isError(jsonObject) && !isRedirection(sessionContext, jsonObject)) {
			this.setStringList(ListUtil.toStringList(jsonObject.getListObject("list")));
		}
	}

	final public List<String> getStringList() {
		return stringList;
	}

	private void setStringList(List<String> stringList) {
		// Callers get a read-only view and cannot change the list.
		this.stringList = Collections.unmodifiableList(stringList);
	}
	
	
}
