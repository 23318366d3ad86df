/*
 * Parses a reply that carries a generic object list. The list is checked for the Object tag and
 * converted by PropertyCodec.jsonToObjectList, but only when readException and readRedirection
 * both return false.
 */
package com.eldato.model;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;

public class ObjectListResult extends DialogReply {

	private List<Object> objects;
	
	ObjectListResult(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
		super();
		this.readFields(jsonObject);
		if (!readException(jsonObject) && !readRedirection(sessionContext, jsonObject)) {
			// The list key is optional; without it, objects stays null, which differs from an
			// empty list.
			if (jsonObject.has("list")) {
				JSONObject list = jsonObject.getJSONObject("list");
				String listType = (String) list.getString("WS_LTYPE");
				if (!listType.equals("Object")) {
					throw new IllegalArgumentException("List type must be Object");
				}
				this.setObjects(PropertyCodec.jsonToObjectList(list));
			}
		}
	}

	final public List<Object> getObjects() {
		return objects;
	}
	
	final public void setObjects(List<Object> objects) {
		this.objects = objects;
	}
}
