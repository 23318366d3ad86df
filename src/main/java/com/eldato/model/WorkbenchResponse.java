/*
 * Reply carrying a workbench. It reads the common fields first; an exception or a redirection then
 * stops parsing. Otherwise the workbench object is required and is parsed into a Workbench, and a
 * missing key throws JSONException.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds the server reply carrying a workbench
 * */
public class WorkbenchResponse extends DialogReply {

	private Workbench workbench;

	public final Workbench getWorkbench() {
		return this.workbench;
	}

	public final void setWorkbench(Workbench pValue) {
		this.workbench = pValue;
	}

	WorkbenchResponse(SessionContext sessionContext, JSONObject noValue) throws JSONException {
		readFields(noValue);

		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
				this.setWorkbench(new Workbench(noValue.getJSONObject("workbench")));
			}
		}
	}

}
