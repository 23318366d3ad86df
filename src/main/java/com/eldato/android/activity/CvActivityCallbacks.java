package com.eldato.android.activity;

import android.app.Activity;

/**
 * What the application provider, AlertHelper and ActivityDialogController need from the
 * activity currently in front.
 */
public interface CvActivityCallbacks {

	Activity getActivity();

	ActivityDialogController getUtil();

	void handleSessionNotFound();

	void initProgressBar();
}
