package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class QueryRecordDefResult extends DialogReply {

	private QueryRecordDef queryRecordDef;

	/**
	 * On an error or redirection reply, queryRecordDef stays null.
	 */
	QueryRecordDefResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		this.initReply(jsonObject);
		if (!isError(jsonObject) && !isRedirection(sessionContext, jsonObject)) {
			this.setQueryRecordDef(new QueryRecordDef(jsonObject.getObject("queryRecordDef")));
		}
	}

	final public QueryRecordDef getQueryRecordDef() {
		return queryRecordDef;
	}

	private void setQueryRecordDef(QueryRecordDef queryRecordDef) {
		this.queryRecordDef = queryRecordDef;
	}
	
	
}
