/*
 * Dialog2 wrapping a supplied view, with this class's name as the dialog id.
 */
package com.client.app.core.control.dialog;

import com.client.app.core.view.DialogDefinition;

public class PaneController extends Dialog2 {

	public static String className = PaneController.class.getName();

	public PaneController(DialogDefinition dialog) {
        super(className);
        setView(dialog);
	}

}
