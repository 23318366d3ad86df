package com.eldato.android;

import android.app.Activity;
import android.app.ProgressDialog;

import com.eldato.model.JsonCall;

/**
 * A progress dialog that can only be dismissed with the back key when allowed.
 */
public class LockableProgressDialog extends ProgressDialog
{
	private boolean cancelable;

	public LockableProgressDialog(Activity context) {
		super(context);
		// Read once when the dialog is built.
		cancelable = FlavorProvider.getInstance().isEnabled();
		// keep an accidental outside touch from cancelling it
		this.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Passes the back key on only when the dialog is cancelable and cancelling is allowed.
	 */
	@Override
	public void onBackPressed() {
		// Both must hold. Otherwise the back key is ignored and the dialog stays up.
		if(cancelable && JsonCall.cancel()) {
			super.onBackPressed();
		}
	}	
}
