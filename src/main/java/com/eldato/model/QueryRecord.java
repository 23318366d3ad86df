/*
 * Reads one query row: a required object id, an optional property list decoded by PropertyCodec,
 * optional per-property annotations and an optional annotation for the whole row. Each list is
 * stored read-only, and any absent key leaves its field null.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryRecord extends WsObject {

	QueryRecord(JSONObject ws) throws JSONException {
		// A row without "objectId" throws JSONException.
		this.setObjectId(ws.getString("objectId"));
		if(ws.has("properties")) {
			this.setProperties(PropertyCodec.jsonToObjectList(ws.getJSONObject("properties")));
		}
		if(ws.has("propertyAnnotations")) {
			JSONObject wsList = ws.getJSONObject("propertyAnnotations");
			// The annotation list must be tagged "WSDataAnnotation"; any other tag throws
			// IllegalArgumentException before an element is read.
			if (!wsList.getString("WS_LTYPE").equals("WSDataAnnotation")) {
				throw new IllegalArgumentException("Expected list type of WSDataAnnotation: WSDataAnnotation");
			}
			JSONArray ja = wsList.getJSONArray("values");
			List<DataAnnotation> aList = new ArrayList<DataAnnotation>(ja.length());
			for (int i = 0; i < ja.length(); i++) {
				Object next = ja.get(i);
				// Elements identical to JSONObject.NULL are stored as null instead of being skipped. This
				// keeps one slot per array element, so annotation i still lines up with index i.
				if (next == JSONObject.NULL) {
					aList.add(null);
				} else {
					// Non-null elements must be JSON objects; an element of another type fails the
					// cast with ClassCastException.
					aList.add(new DataAnnotation((JSONObject) next));
				}
			}
			this.setPropertyAnnotations(aList);
		}
		if(ws.has("recordAnnotation")) {
			JSONObject nextWsObject = ws.getJSONObject("recordAnnotation");
			this.setRecordAnnotation(new DataAnnotation(nextWsObject));
		}
	}

	public final List<DataAnnotation> getPropertyAnnotations() {
		return propertyAnnotations;
	}

	private void setPropertyAnnotations(List<DataAnnotation> propertyAnnotations) {
		// Wraps without copying, so the view follows the passed list; the constructor's list is
		// local and not kept elsewhere, so the stored annotations cannot change.
		this.propertyAnnotations = Collections.unmodifiableList(propertyAnnotations);
	}

	public final String getObjectId() {
		return objectId;
	}

	private void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public final List<Object> getProperties() {
		return properties;
	}

	private void setProperties(List<Object> properties) {
		this.properties = Collections.unmodifiableList(properties);
	}

	public final DataAnnotation getRecordAnnotation() {
		return recordAnnotation;
	}

	private void setRecordAnnotation(DataAnnotation recordAnnotation) {
		this.recordAnnotation = recordAnnotation;
	}

	private List<DataAnnotation> propertyAnnotations;
	private String objectId;
	private DataAnnotation recordAnnotation;
	private List<Object> properties;
}
