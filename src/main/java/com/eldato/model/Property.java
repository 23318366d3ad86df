/*
 * Holds a named value and serialises it as a JSON object tagged "WSProperty", encoding the value
 * through PropertyCodec. The name must be non-null: a null name throws NullPointerException at
 * construction.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Property extends WsObject {
	
	public Property(String name, Object value) {
		this.setName(name);
		this.setValue(value);
	}
	
	public final String getName() {
		return name;
	}

	private void setName(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		this.name = name;
	}

	public final Object getValue() {
		return value;
	}

	private void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Writes three keys: the type tag, the name and the encoded value.
	 */
	@Override
	Object toJsonObject() throws JSONException {
		JSONObject wsObject = new JSONObject();
		wsObject.put("WS_OTYPE", (Object) "WSProperty");
		wsObject.put("name", (Object) this.getName());
		wsObject.put("value", PropertyCodec.valueToJson(this.getValue()));
		return wsObject;
	}

	private String name;
	private Object value;
}
