package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryResult2 extends Response {
	

	/**
	 * Fields stay unset on exception or redirection replies. Otherwise "queryRecordDef" is
	 * required.
	 */
	QueryResult2(Session session, c_2 ws) throws b_2 {
		super(ws);
		if (isException(ws)) {
			// exception reply, nothing more to read
		} else if (isRedirection(session, ws)) {
			// redirection reply, nothing more to read
		} else {
			this.setQueryRecordDef(new QueryRecordDef(ws.f("queryRecordDef")));
			// hasMore is read only inside this branch. A reply without "queryRecords" leaves
			// queryRecords null and hasMore false.
			if(ws.i("queryRecords")) {
				c_2 wsList = ws.f("queryRecords");
				if (!wsList.h("WS_LTYPE").equals("WSQueryRecord")) {
					throw new IllegalArgumentException("List type must be WSQueryRecord");
				}
				a_2 ja = wsList.e("values");
				List<QueryRecord> aList = new ArrayList<QueryRecord>(ja.a());
				for (int i = 0; i < ja.a(); i++) {
					aList.add(new QueryRecord(ja.c(i)));
				}
				this.setQueryRecords(aList);
				this.setHasMore(ws.b("hasMore"));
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

	private boolean hasMore;
	private QueryRecordDef queryRecordDef;
	private List<QueryRecord> queryRecords;
}
