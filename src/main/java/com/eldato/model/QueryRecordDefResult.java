/*
 * Parses a reply that holds a single query record definition. It is read only when readException
 * and readRedirection both return false; otherwise queryRecordDef stays null.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class QueryRecordDefResult extends DialogReply {

	private QueryRecordDef queryRecordDef;

	QueryRecordDefResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		if (!readException(jsonObject) && !readRedirection(sessionContext, jsonObject)) {
			// The key is required on the normal path; getJSONObject throws JSONException if it is
			// absent.
			this.setQueryRecordDef(new QueryRecordDef(jsonObject.getJSONObject("queryRecordDef")));
		}
	}

	final public QueryRecordDef getQueryRecordDef() {
		return queryRecordDef;
	}

	private void setQueryRecordDef(QueryRecordDef queryRecordDef) {
		this.queryRecordDef = queryRecordDef;
	}
	
	
}
