package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class QueryResult extends MenuAndPaneResult {

	private ColumnDefList activeColumnDefsResult;
	private QueryModelResult queryModelResult;

	/**
	 * Each sub-result is optional and stays null when its key is missing. A bad column list type
	 * still throws.
	 */
	QueryResult(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
		super();
		if (jsonObject.hasProperty("getActiveColumnDefsResult")) {
			// The column definitions are read from the getActiveColumnDefsResult key.
			this.setActiveColumnDefsResult(new ColumnDefList(jsonObject.getObject("getActiveColumnDefsResult")));
		}		
		if (jsonObject.hasProperty("getMenuDefsResult")) {
			this.setMenuDefsResult(new MenuDefList(jsonObject.getObject("getMenuDefsResult")));
		}		
		if (jsonObject.hasProperty("getPaneDefResult")) {
			this.setPaneDefResult(new PaneDefResult(jsonObject.getObject("getPaneDefResult")));
		}
		if (jsonObject.hasProperty("openQueryModelResult")) {
			this.setQueryModelResult(new QueryModelResult(sessionContext, jsonObject.getObject("openQueryModelResult")));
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
