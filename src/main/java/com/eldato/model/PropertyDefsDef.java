package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyDefsDef extends WsObject {
				
	/**
	 * When "propertyDefs" is absent, getPropertyDefs returns null rather than an empty list.
	 */
	PropertyDefsDef(c_2 ws) throws b_2 {
		if(ws.i("propertyDefs")) {
			setPropertyDefs(PropertyDef2.ListParser.parseList( ws.f("propertyDefs") ));
		}
	}

	public final List<PropertyDef2> getPropertyDefs() {
		return propertyDefs;
	}

	private void setPropertyDefs(List<PropertyDef2> propertyDefs) {
		// Copies before wrapping, so later changes to the parsed list never show here and callers
		// cannot modify the result.
		this.propertyDefs = Collections.unmodifiableList( new ArrayList<PropertyDef2>
				(propertyDefs) );
	}

	private List<PropertyDef2> propertyDefs;
}
