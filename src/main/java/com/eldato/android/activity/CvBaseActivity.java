package com.eldato.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.app.core.ClientApplication;
import com.client.app.core.control.dialog.ControllerListener;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.controller.MenuController;

public abstract class CvBaseActivity extends AppCompatActivity implements CvActivityCallbacks, ControllerListener {

	private ActivityDialogController fCvActivityUtil;
	private boolean fBackAllowed = true;
	private boolean fExtendedResumeBehavior = true;

	public CvBaseActivity() {

	}

	/**
	 * Delegates to ActivityDialogController.resetInitialized(), so the next logon creates the
	 * flavor controller again. (Not named destroy: Context has an instance destroy().)
	 */
	public static void destroyGlobals() {
		ActivityDialogController.resetInitialized();
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		if (getUtil() == null) {
			super.onBackPressed();
			return;
		}
		getUtil().runOrDeferTask(getBackRunnable(), getBackRunnableUi(), getBackTitleString(), getBackStatusString());
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		ActivityDialogController.applySecureFlag(this);		// must be applied before super.onCreate

		super.onCreate(pSavedInstanceState);

		if (pSavedInstanceState != null) {
			String wName = this.getClass().getName();
			if (PreferencesStore.getInstance(this).getDiagnostics()) Toast.makeText(this, "Activity being recreated: " + wName, Toast.LENGTH_LONG).show();
			Log.d("eldato", "Activity state being recreated (" + wName + ")-------------------");
		}
		//
		//  Ask the util class to do queries on this activity.
		//  Subclasses that need a session "crash" through finishIfCrashout().
		getUtil();
	}

	/**
	 * Finishes the activity when the util could not be made or its session is missing.
	 *
	 * @return true if the activity is finishing
	 */
	protected boolean finishIfCrashout() {
		if (getUtil() == null || getUtil().isSessionMissing()) {
			getActivity().finish();
			return true;
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(int pDialogId) {
		ActivityDialogController wUtil = getUtil();
		return wUtil != null ? wUtil.takeDialog(pDialogId) : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The flag must be cleared with disableExtendedResumeBehavior() before onResume to take
        // effect.
        ActivityDialogController wUtil = getUtil();
        if (wUtil != null) wUtil.resumeSession(fExtendedResumeBehavior);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fCvActivityUtil != null) fCvActivityUtil.markDestroyed();
	}

	@Override
	public void onControllerClosing() {
		// don't do anything, it's up to the derived classes.
	
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	}

	/*	This isn't the method to initialize your UI.
	 * 	Your UI should be initialized in onResume()
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    protected void disableExtendedResumeBehavior() {
        fExtendedResumeBehavior = false;
    }

	protected boolean getBackAllowed() {
		return fBackAllowed;
	}

	protected void setBackAllowed(boolean p) {
		fBackAllowed = p;
	}

	protected Runnable getBackRunnable() {
		return getUtil().createNoOpTask(this);
	}

	protected Runnable getBackRunnableUi() {
		return getUtil().createFinishTask(this);
	}

	protected String getBackStatusString() {
		return "";
	}

	protected String getBackTitleString() {
		return null;
	}

	protected ClientApplication getCvApplication() {
		return ClientApplication.getInstance();
	}
	
	protected AndroidApplicationProvider getAndroidApplicationProvider() {
		return AndroidApplicationProvider.getInstance();
	}

	protected MenuController getEditorViewController() {
		return (MenuController) getUtil().getViewController();
	}

	public void setProgressActivity(boolean pOn) {
		if (pOn) {
			// initProgressBar must have run first, since Android accepts requestWindowFeature only
			// before content is set.
			getActivity().getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		} else {
			getActivity().getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
		}
	}

	@Override
	public void initProgressBar() {
		// Must be called before setContentView, or Android rejects the feature request.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public ActivityDialogController getUtil() {

		try {
			// Created lazily, once per activity, from the controller context carried in the
			// launching intent.
			if (fCvActivityUtil == null) {
				// ForcedCloseActivity and startMainActivity intents carry no context: they get an empty one.
				ControllerContext wContext = getIntent().hasExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT")
						? ControllerContext.fromIntent(this.getIntent()) : new ControllerContext();
				this.fCvActivityUtil = new ActivityDialogController(this, wContext);
			}
		} catch (Throwable wT) {
			wT.printStackTrace();	// we have to swallow it so we can return null, which the callers check for
			fCvActivityUtil = null;
		}
		
		return fCvActivityUtil;
	}

}
