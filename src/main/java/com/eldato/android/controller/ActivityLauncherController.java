/*
 * List-sort controller that displays itself by launching the find-panel activity with a
 * ControllerContext extra. It extends ListSortController rather than ActivityController, so it
 * builds the intent itself under the same extra key.
 */
package com.eldato.android.controller;

import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.NoOpCallback;
import com.eldato.android.activity.FindPanelActivity;
import com.eldato.model.DialogResponse;
import com.client.app.core.control.dialog.ListSortController;

public class ActivityLauncherController extends ListSortController {

	public ActivityLauncherController(DialogResponse attrs, String paneName) {
		super(attrs, paneName);
		// Both constructors install a NoOpCallback view keyed by this controller's dialog id.
		setView(new NoOpCallback(getDialogId()));
	}

	public ActivityLauncherController(DialogResponse attrs, String paneName, Object menuDate) {
		super(attrs, paneName, menuDate);
		setView(new NoOpCallback(getDialogId()));
	}

	protected Class<?> getActivityClass() {
		return FindPanelActivity.getFindPanelClass();
	}

	@Override
	public void display() {
		// Launch the activity
		AndroidApplicationProvider.getInstance().getCurrentContext().startActivity(createDefaultIntent());
	}

	protected Intent createDefaultIntent() {
		Intent intent = new Intent(AndroidApplicationProvider.getInstance().getCurrentContext(), getActivityClass());
		intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext(this));
		return intent;
	}

}
