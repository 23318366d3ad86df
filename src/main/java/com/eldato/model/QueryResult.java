/*
 * Assembles a combined query response from up to four optional sub-results: active column
 * definitions, menu definitions, pane definition and query model. Each is parsed only when its key
 * is present, and a missing one leaves its field null.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class QueryResult extends MenuAndPaneResult {

	private ColumnDefList activeColumnDefsResult;
	private QueryModelResult queryModelResult;

	QueryResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		if (jsonObject.has("getActiveColumnDefsResult")) {
			this.setActiveColumnDefsResult(new ColumnDefList(jsonObject.getJSONObject("getActiveColumnDefsResult")));
		}		
		if (jsonObject.has("getMenuDefsResult")) {
			this.setMenuDefsResult(new MenuDefList(jsonObject.getJSONObject("getMenuDefsResult")));
		}		
		if (jsonObject.has("getPaneDefResult")) {
			this.setPaneDefResult(new PaneDefResult(jsonObject.getJSONObject("getPaneDefResult")));
		}
		// Only the query model needs the session context, for its redirection check and its form
		// model.
		if (jsonObject.has("openQueryModelResult")) {
			this.setQueryModelResult(new QueryModelResult(sessionContext, jsonObject.getJSONObject("openQueryModelResult")));
		}
		
	}

	final public ColumnDefList getActiveColumnDefsResult() {
		return activeColumnDefsResult;
	}

	final public void setActiveColumnDefsResult(ColumnDefList activeColumnDefsResult) {
		this.activeColumnDefsResult = activeColumnDefsResult;
	}

	final public void setQueryModelResult(QueryModelResult queryModelResult) {
		this.queryModelResult = queryModelResult;
	}	

	
}
