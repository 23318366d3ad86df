/*
 * Reads one property read reply. Dialog properties are taken first, then exception and redirection
 * are checked, and only a normal reply supplies hasMore, optional data and an optional length.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Map;

public class ReadPropertyResult extends DialogReply {
	
	ReadPropertyResult(SessionContext session, JSONObject ws) throws JSONException {
		this.readFields(ws);
		// Read before the exception check, so dialog properties are kept even on exception or
		// redirection replies.
		if(ws.has("dialogProperties")) {
			this.setDialogProperties(PropertyCodec.jsonToStringMap(ws.getJSONObject("dialogProperties")));
		}
		if (readException(ws)) {
			// nop
		} else if (readRedirection(session, ws)) {
			// nop
		} else {
			this.setHasMore(ws.getBoolean("hasMore"));
			if(ws.has("data")) {
				this.setData( ws.getString("data") );
			}
			if(ws.has("dataLength")) {
				// optInt returns 0 when the value is not numeric instead of throwing.
				this.setDataLength(ws.optInt("dataLength"));
			}
		}
	}

	public final void setDialogProperties(Map<String, String> dialogProperties) {
		// Replaces the contents of the existing properties object rather than storing the passed
		// map.
		this.dialogProperties.clear();
		this.dialogProperties.putAll(dialogProperties);
	}
	public final Boolean getHasMore() {
		return hasMore;
	}
	public final void setHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
	}
	public final int getDataLength() {
		return dataLength;
	}
	public final void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
	public final String getData() {
		return data;
	}
	public final void setData(String data) {
		this.data = data;
	}

	private DialogProperties dialogProperties = new DialogProperties();
	private Boolean hasMore;
	private int dataLength;
	private String data;
}
