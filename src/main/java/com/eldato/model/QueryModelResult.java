package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class QueryModelResult extends DialogReply {

	private FormModel formModel;
	private QueryRecordDef queryRecordDef;

	/**
	 * queryRecordDef is required on a normal reply, and formModel is optional. On an error or
	 * redirection reply, both stay null.
	 */
	QueryModelResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		this.initReply(jsonObject);
		if (!isError(jsonObject) && !isRedirection(sessionContext, jsonObject)) {
			if (jsonObject.hasProperty("formModel")) {
				this.setFormModel(new FormModel(sessionContext, jsonObject.getObject("formModel")));
			}
			this.setQueryRecordDef(new QueryRecordDef(jsonObject.getObject("queryRecordDef")));
		}
	}

	private void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	private void setQueryRecordDef(QueryRecordDef queryRecordDef) {
		this.queryRecordDef = queryRecordDef;		
	}
	
}
