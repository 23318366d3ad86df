package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of a query result: the object id, property values, per-property annotations and one
 * record-level annotation. Lists stay null when their keys are absent.
 */
public class QueryRecord extends WsObject {

	QueryRecord(c_2 ws) throws b_2 {
		this.setObjectId(ws.h("objectId"));
		if(ws.i("properties")) {
			this.setProperties(ValueConverter.toList(ws.f("properties")));
		}
		if(ws.i("propertyAnnotations")) {
			c_2 wsList = ws.f("propertyAnnotations");
			// Any other list type is rejected before the values are read.
			if (!wsList.h("WS_LTYPE").equals("WSDataAnnotation")) {
				throw new IllegalArgumentException("Expected list type of WSDataAnnotation: WSDataAnnotation");
			}
			a_2 ja = wsList.e("values");
			List<DataAnnotation> aList = new ArrayList<DataAnnotation>(ja.a());
			for (int i = 0; i < ja.a(); i++) {
				Object next = ja.a(i);
				// Elements identical to c_2.a are stored as null instead of being skipped. This
				// keeps one slot per array element, so annotation i still lines up with index i.
				if (next == c_2.a) {
					aList.add(null);
				} else {
					aList.add(new DataAnnotation((c_2) next));
				}
			}
			this.setPropertyAnnotations(aList);
		}
		if(ws.i("recordAnnotation")) {
			c_2 nextWsObject = ws.f("recordAnnotation");
			this.setRecordAnnotation(new DataAnnotation(nextWsObject));
		}
	}

	public final List<DataAnnotation> getPropertyAnnotations() {
		return propertyAnnotations;
	}

	private void setPropertyAnnotations(List<DataAnnotation> propertyAnnotations) {
		// Wraps without copying, so the caller must not change the list afterwards. Each
		// constructor builds a fresh list, which keeps this safe today.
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
