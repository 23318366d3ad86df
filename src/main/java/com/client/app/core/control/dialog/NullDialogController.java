/*
 * Abstract base that builds its list controller without a response context.
 */
package com.client.app.core.control.dialog;

public abstract class NullDialogController extends LegacyListModel {

	protected NullDialogController() {
		super(null);
	}

}
