/*
 * Dialog2 holding a supplied view, so getView need not create one; the dialog id is this class's
 * name.
 */
package com.client.app.core.control.dialog;

import com.client.app.core.view.DialogDefinition;

public class ReferenceController extends Dialog2 {

	public static String className = ReferenceController.class.getName();

	public ReferenceController(DialogDefinition view) {
        super(className);
        setView(view);
	}

}
