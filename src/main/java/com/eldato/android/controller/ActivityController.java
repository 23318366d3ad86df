/*
 * Base for dialog controllers that present themselves by starting an Android activity. display
 * builds an intent for the subclass's activity class and attaches a ControllerContext carrying
 * this controller's dialog id, which the activity can recover with ControllerContext.fromIntent.
 */
package com.eldato.android.controller;

import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.client.app.core.view.DialogDefinition;
import com.client.app.core.control.dialog.Dialog2;

public abstract class ActivityController extends Dialog2 {

	public ActivityController(String remoteType, DialogDefinition dialog) {
		super(remoteType);
		setView(dialog);
	}

	@Override
	public void display() {
		// Launch the activity
		getApp().getCurrentContext().startActivity(createDefaultIntent());
	}

	protected AndroidApplicationProvider getApp() {
		return AndroidApplicationProvider.getInstance();
	}

	protected Intent createDefaultIntent() {
		return createIntent(getActivityClass());
	}

	protected Intent createIntent(Class<?> theClass) {
		Intent intent = new Intent(getApp().getCurrentContext(), theClass);
		// Uses the same extra key that ControllerContext.fromIntent reads; changing one without
		// the other loses the context.
		intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(this));
		return intent;
	}

	protected abstract Class<?> getActivityClass();
}
