/*
 * Parses a query model reply: after the common fields and the exception and redirection checks, it
 * reads an optional form model and a required query record definition.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class QueryModelResult extends DialogReply {

	private FormModel formModel;
	private QueryRecordDef queryRecordDef;

	QueryModelResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		if (!readException(jsonObject) && !readRedirection(sessionContext, jsonObject)) {
			if (jsonObject.has("formModel")) {
				// The form model is built before queryRecordDef is read, so a reply lacking
				// queryRecordDef throws JSONException after that work is done.
				this.setFormModel(new FormModel(sessionContext, jsonObject.getJSONObject("formModel")));
			}
			this.setQueryRecordDef(new QueryRecordDef(jsonObject.getJSONObject("queryRecordDef")));
		}
	}

	private void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	private void setQueryRecordDef(QueryRecordDef queryRecordDef) {
		this.queryRecordDef = queryRecordDef;		
	}
	
}
