package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.Collections;
import java.util.List;

public class QueryRecordDef extends PropertyDefsDef {

	/**
	 * The superclass reads "propertyDefs" first. defaultActionId and sortPropertyDefs stay null
	 * when their keys are absent.
	 */
	QueryRecordDef(c_2 ws) throws b_2 {
		super(ws);
		if(ws.i("defaultActionId")) {
			setDefaultActionId( ws.h("defaultActionId") );
		}
		if(ws.i("sortPropertyDefs")) {
			setSortPropertyDefs(SortPropertyDef.ListParser.parseList(ws.f("sortPropertyDefs")));
		}
	}
	
	public final String getDefaultActionId() {
		return defaultActionId;
	}

	private void setDefaultActionId(String defaultActionId) {
		this.defaultActionId = defaultActionId;
	}
	
	public List<SortPropertyDef> getSortPropertyDefs() {
		return sortPropertyDefs;
	}

	private void setSortPropertyDefs(List<SortPropertyDef> sortPropertyDefs) {
		// Wraps the list that parseList returns without copying it.
		this.sortPropertyDefs = Collections.unmodifiableList(sortPropertyDefs);
	}

	private String defaultActionId;		
	private List<SortPropertyDef> sortPropertyDefs;
}
