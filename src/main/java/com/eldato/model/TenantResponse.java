/*
 * Reply carrying a tenant assignment. If the JSON holds an exception, it is stored and the
 * assignment stays null. Otherwise TenantAssignment is required and its absence throws
 * JSONException. The private setCallString here writes tenantAssignment, not the superclass call
 * string.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds a server reply carrying a tenant assignment
 * */
public class TenantResponse extends DialogReply {

	private String tenantAssignment;

	private void setCallString(String pValue) {
		this.tenantAssignment = pValue;
	}

	public final String getTenantAssignment() {
		return this.tenantAssignment;
	}

	public TenantResponse(JSONObject noValue) throws JSONException {
		boolean fail = this.readException(noValue);
		if (!fail) {
			this.setCallString(noValue.getString("TenantAssignment"));
		}
	}

}
