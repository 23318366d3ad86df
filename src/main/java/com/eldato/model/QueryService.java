package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import java.util.List;

/**
 * Stateless singleton. Every call builds its own request from the dialog handle.
 */
public class QueryService extends ServiceBase {
	
	/**
	 * Created eagerly when the class loads, and the constructor is private so no other instance
	 * can exist.
	 */
	private static final QueryService INSTANCE = new QueryService("QueryService");
	
	private QueryService(String serviceName) {
		super(serviceName);
	}
	
	public static final QueryService getInstance() {
		return INSTANCE;
	}

	/**
	 * Each method follows the same steps: create a request for the handle, set the remote method
	 * name, add "dialogHandle", execute, and wrap the reply with the handle's session.
	 */
	public QueryRecordDefResult fetchQueryRecordDef(ComponentKey dialogHandle)
			throws JSONException, IOException {
		ServiceRequest request = createRequest(dialogHandle);
		request.setMethod("getQueryRecordDef");
		request.addParameter("dialogHandle", dialogHandle.toWsObject());
		JSONObject ws = request.execute();
		return new QueryRecordDefResult(dialogHandle.getSession(), ws);
	}
	
	public QueryModelResult openDialog(ComponentKey dialogHandle)
			throws JSONException, IOException {
		ServiceRequest request = createRequest(dialogHandle);
		request.setMethod("open");
		request.addParameter("dialogHandle", dialogHandle.toWsObject());
		JSONObject ws = request.execute();
		return new QueryModelResult(dialogHandle.getSession(), ws);
	}

	public ActionResult performAction(ComponentKey dialogHandle, String actionId, List<Object> targets) throws JSONException, IOException {
		ServiceRequest request = createRequest(dialogHandle);
		request.setMethod("performAction");
		request.addParameter("dialogHandle", dialogHandle.toWsObject());
		request.addParameter("actionId", actionId);
		// targets must be non-null. An empty list sends an empty "targets" array. Elements are
		// added in iteration order.
		JSONArray wsList = new JSONArray();
		for (Object target : targets) {
			wsList.put(target);
		}
		request.addParameter("targets",wsList);
		JSONObject ws = request.execute();
		return new ActionResult(dialogHandle.getSession(), ws);
	}

	public QueryResult2 query(ComponentKey dialogHandle, int maxRows,
			String direction, String fromObjectId) throws JSONException, IOException {
		ServiceRequest request = createRequest(dialogHandle);
		request.setMethod("query");
		request.addParameter("dialogHandle", dialogHandle.toWsObject());
		// maxRows is boxed so it is sent as an Integer parameter. direction and fromObjectId are
		// forwarded as given.
		request.addParameter("maxRows", Integer.valueOf(maxRows));
		request.addParameter("direction", direction);
		request.addParameter("fromObjectId", fromObjectId);
		JSONObject ws = request.execute();	
		return new QueryResult2(dialogHandle.getSession(), ws);
	}

	public final ReadPropertyResult readProperty(ComponentKey dialogHandle,
			String propertyName, String objectId, int readSeq, int readLength) throws JSONException, IOException {
		ServiceRequest request = createRequest(dialogHandle);
		request.setMethod("readProperty");
		request.addParameter("dialogHandle", dialogHandle.toWsObject());
		request.addParameter("propertyName", propertyName);
		request.addParameter("objectId", objectId);
		// readSeq and readLength are forwarded unchanged. Paging across calls is left to the
		// caller, using hasMore in the reply.
		request.addParameter("readSeq", Integer.valueOf(readSeq));
		request.addParameter("readLength", Integer.valueOf(readLength));
		JSONObject ws = request.execute();	
		return new ReadPropertyResult(dialogHandle.getSession(), ws);
	}
}
