/*
 * Parses a reply that carries a string list via PropertyCodec.jsonToStringList; the list is read
 * only when readException and readRedirection both return false.
 */
package com.eldato.model;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;

public class StringListResult extends DialogReply {

	private List<String> stringList;

	StringListResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		if (!readException(jsonObject) && !readRedirection(sessionContext, jsonObject)) {
			this.setStringList(PropertyCodec.jsonToStringList(jsonObject.getJSONObject("list")));
		}
	}

	final public List<String> getStringList() {
		return stringList;
	}

	private void setStringList(List<String> stringList) {
		// Stored as an unmodifiable view: callers cannot change it through getStringList, and a
		// null list makes Collections.unmodifiableList throw NullPointerException.
		this.stringList = Collections.unmodifiableList(stringList);
	}
	
	
}
