/*
 * Sends query dialog requests to the server through one shared instance. Each method builds a
 * JsonCall for the dialog handle, sets a method name and parameters, runs it with perform, and
 * wraps the JSON reply in a result type tied to the handle's session. JSON or I/O failures from
 * the call propagate to the caller.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import java.util.List;

public class QueryService extends ServiceBase {
	
	/**
	 * Created at class load; the private constructor leaves getInstance as the only way to reach
	 * it.
	 */
	private static final QueryService INSTANCE = new QueryService("QueryService");
	
	private QueryService(String serviceName) {
		super(serviceName);
	}
	
	public static final QueryService getInstance() {
		return INSTANCE;
	}

	public QueryRecordDefResult fetchQueryRecordDef(ComponentKey dialogHandle)
			throws JSONException, IOException {
		JsonCall request = newRequestFor(dialogHandle);
		request.setMethod("getQueryRecordDef");
		request.setParam("dialogHandle", dialogHandle.toJsonObject());
		JSONObject ws = request.perform();
		return new QueryRecordDefResult(dialogHandle.getSessionHandle(), ws);
	}
	
	public QueryModelResult openDialog(ComponentKey dialogHandle)
			throws JSONException, IOException {
		JsonCall request = newRequestFor(dialogHandle);
		request.setMethod("open");
		request.setParam("dialogHandle", dialogHandle.toJsonObject());
		JSONObject ws = request.perform();
		return new QueryModelResult(dialogHandle.getSessionHandle(), ws);
	}

	public ActionResult performAction(ComponentKey dialogHandle, String actionId, List<Object> targets) throws JSONException, IOException {
		JsonCall request = newRequestFor(dialogHandle);
		request.setMethod("performAction");
		request.setParam("dialogHandle", dialogHandle.toJsonObject());
		request.setParam("actionId", actionId);
		JSONArray wsList = new JSONArray();
		// Targets are put into the array in list order; an empty list sends an empty array, and a
		// null list throws NullPointerException here.
		for (Object target : targets) {
			wsList.put(target);
		}
		request.setParam("targets",wsList);
		JSONObject ws = request.perform();
		return new ActionResult(dialogHandle.getSessionHandle(), ws);
	}

	public QueryResult2 query(ComponentKey dialogHandle, int maxRows,
			String direction, String fromObjectId) throws JSONException, IOException {
		JsonCall request = newRequestFor(dialogHandle);
		request.setMethod("query");
		request.setParam("dialogHandle", dialogHandle.toJsonObject());
		// maxRows is boxed so setParam receives an object; direction and fromObjectId are passed
		// unchanged.
		request.setParam("maxRows", Integer.valueOf(maxRows));
		request.setParam("direction", direction);
		request.setParam("fromObjectId", fromObjectId);
		JSONObject ws = request.perform();	
		return new QueryResult2(dialogHandle.getSessionHandle(), ws);
	}

	public final ReadPropertyResult readProperty(ComponentKey dialogHandle,
			String propertyName, String objectId, int readSeq, int readLength) throws JSONException, IOException {
		JsonCall request = newRequestFor(dialogHandle);
		request.setMethod("readProperty");
		request.setParam("dialogHandle", dialogHandle.toJsonObject());
		request.setParam("propertyName", propertyName);
		request.setParam("objectId", objectId);
		// The read position and length go to the server as given; no range check is made here.
		request.setParam("readSeq", Integer.valueOf(readSeq));
		request.setParam("readLength", Integer.valueOf(readLength));
		JSONObject ws = request.perform();	
		return new ReadPropertyResult(dialogHandle.getSessionHandle(), ws);
	}
}
