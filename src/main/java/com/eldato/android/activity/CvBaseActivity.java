package com.eldato.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.EldatoPreferences;
import com.eldato.android.view.controller.AndControllerContext;
import com.eldato.android.view.controller.AndEditorViewController;
import com.selnero.java.client.Application;
import com.selnero.java.client.controller.view.ControlledViewListener;

public abstract class CvActivity extends Activity implements CvActivityI, ControlledViewListener {

	private CvActivityUtil fCvActivityUtil;
	private boolean fBackAllowed = true;
	private boolean fExtendedResumeBehavior = true;

	public CvActivity() {

	}

	/**
	 * Delegates to CvActivityUtil.destroy().
	 */
	public static void destroy() {
		CvActivityUtil.destroy();
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		getUtil().onBackPressed(getBackRunnable(), getBackRunnableUi(), getBackTitleString(), getBackStatusString());
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {

		CvActivityUtil.applyTheme(this);		// must be applied before super.onCreate

		super.onCreate(pSavedInstanceState);

		if (pSavedInstanceState != null) {
			String wName = this.getClass().getName();
			if (EldatoPreferences.getInstance(this).getDiagnostics()) Toast.makeText(this, "Activity being recreated: " + wName, Toast.LENGTH_LONG).show();
			Log.d("eldato", "Activity state being recreated (" + wName + ")-------------------");
		}
		//
		//  Ask the util class to do queries on this activity.
		//  We need to "crash" the activity if this returns null.
		if (getUtil() == null || getUtil().isCrashOut()) {
			getActivity().finish();
		}
	}

	@Override
	public Dialog onCreateDialog(int pDialogId) {
		return getUtil().onCreateDialog(pDialogId);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The flag must be cleared with disableExtendedResumeBehavior() before onResume to take
        // effect.
        getUtil().onResume(fExtendedResumeBehavior);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getUtil().onDestroy();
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
		return getUtil().getBackRunnable(this);
	}

	protected Runnable getBackRunnableUi() {
		return getUtil().getBackRunnableUi(this);
	}

	protected String getBackStatusString() {
		return "";
	}

	protected String getBackTitleString() {
		return null;
	}

	protected Application getCvApplication() {
		return Application.getInstance();
	}
	
	protected AndroidApplicationProvider getAndroidApplicationProvider() {
		return AndroidApplicationProvider.getInstance();
	}

	protected AndEditorViewController getEditorViewController() {
		return (AndEditorViewController) getUtil().getViewController();
	}

	@Override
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
		getActivity().requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public CvActivityUtil getUtil() {

		try {
			// Created lazily, once per activity, from the controller context carried in the
			// launching intent.
			if (fCvActivityUtil == null) {
				this.fCvActivityUtil = new CvActivityUtil(this, AndControllerContext.retrieveContext(this.getIntent()));
			}
		} catch (Throwable wT) {
			wT.printStackTrace();	// we have to swallow it so we can return null, which the callers check for
			fCvActivityUtil = null;
		}
		
		return fCvActivityUtil;
	}

}
