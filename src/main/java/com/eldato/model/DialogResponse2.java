/*
 * Reply that first reads the common timing, string and value fields, then copies the
 * dialogProperties object of the JSON into a DialogProperties map. It does not look for exception
 * or redirection entries, and the session context argument is not used.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Map;

/**
 * Class which holds a server reply carrying dialog properties
 * */
public class DialogResponse2 extends DialogReply {

	private DialogProperties dialogProperties = new DialogProperties();

	DialogResponse2(SessionContext sessionContext, JSONObject noValue) throws JSONException {
		this.readFields(noValue);

		if (noValue.has("dialogProperties")) {
			this.setDialogProperties(PropertyCodec.jsonToStringMap(noValue.getJSONObject("dialogProperties")));
		}
	}

	/**
	 * Replaces the contents, not the map object: existing entries are cleared, then all given ones
	 * are copied in. A null argument throws from putAll after the clear.
	 */
	public final void setDialogProperties(Map<String, String> pValue) {
		this.dialogProperties.clear();
		this.dialogProperties.putAll(pValue);
	}

}
