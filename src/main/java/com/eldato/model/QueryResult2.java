/*
 * Reads one page of query results: after the exception and redirection checks, a normal reply
 * carries a required row definition and, optionally, a tagged list of rows with a hasMore flag.
 * Rows are built in array order and stored read-only.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryResult2 extends Response {
	

	QueryResult2(SessionContext session, JSONObject ws) throws JSONException {
		super(ws);
		if (readException(ws)) {
			// exception reply, nothing more to read
		} else if (readRedirection(session, ws)) {
			// redirection reply, nothing more to read
		} else {
			this.setQueryRecordDef(new QueryRecordDef(ws.getJSONObject("queryRecordDef")));
			// hasMore is read only when rows are present, and is then required; a reply without
			// "queryRecords" leaves the list null and hasMore false.
			if(ws.has("queryRecords")) {
				JSONObject wsList = ws.getJSONObject("queryRecords");
				// Any list tag other than "WSQueryRecord" throws IllegalArgumentException.
				if (!wsList.getString("WS_LTYPE").equals("WSQueryRecord")) {
					throw new IllegalArgumentException("List type must be WSQueryRecord");
				}
				JSONArray ja = wsList.getJSONArray("values");
				List<QueryRecord> aList = new ArrayList<QueryRecord>(ja.length());
				for (int i = 0; i < ja.length(); i++) {
					aList.add(new QueryRecord(ja.getJSONObject(i)));
				}
				this.setQueryRecords(aList);
				this.setHasMore(ws.getBoolean("hasMore"));
			}
			
		}
	}

	public final boolean isHasMore() {
		return hasMore;
	}

	public final void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public final QueryRecordDef getQueryRecordDef() {
		return queryRecordDef;
	}

	private void setQueryRecordDef(QueryRecordDef queryRecordDef) {
		this.queryRecordDef = queryRecordDef;
	}

	public final List<QueryRecord> getQueryRecords() {
		return queryRecords;
	}

	private void setQueryRecords(List<QueryRecord> queryRecords) {
		this.queryRecords = Collections.unmodifiableList(queryRecords);
	}

	/**
	 * Stays false on exception and redirection replies, since nothing past those checks runs.
	 */
	private boolean hasMore;
	private QueryRecordDef queryRecordDef;
	private List<QueryRecord> queryRecords;
}
