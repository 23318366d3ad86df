package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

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

	/**
	 * readFields always runs. The workbench is parsed only when there is neither an exception nor
	 * a redirection; otherwise it stays null.
	 */
	WorkbenchResponse(SessionContext sessionContext, c_2 noValue) throws b_2 {
		readFields(noValue);

		boolean fail = this.readException(noValue);
		if (!fail) {
			fail = this.readRedirection(sessionContext, noValue);
			if (!fail) {
				this.setWorkbench(new Workbench(noValue.f("workbench")));
			}
		}
	}

}
