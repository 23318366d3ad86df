/*
 * String-to-string map that carries controller identity and pane settings from a controller to the
 * activity it starts. As a HashMap it is Serializable, which lets it travel as an Intent extra,
 * and fromIntent rebuilds a copy on the other side. Each getter and setter pair works on one fixed
 * key, and getters return null when the key is absent.
 */
package com.eldato.android.controller;

import android.content.Intent;
import android.os.Bundle;

import com.client.app.core.control.dialog.Dialog2;

import java.util.HashMap;

public class ControllerContext extends HashMap<String, String> {

	/**
	 * Even the empty context holds the handle key, mapped to null.
	 */
	public ControllerContext() {
		setViewControllerHandle(null);
	}

	public ControllerContext(Dialog2 viewController) {
		setViewControllerHandle(viewController.getDialogId());
	}
	
	/**
	 * Throws a RuntimeException when the intent has no extras or no context extra. A value that is
	 * not a HashMap under that key fails the cast with ClassCastException.
	 */
	public static ControllerContext fromIntent(Intent intent) {
		ControllerContext result = new ControllerContext();
		HashMap<String, String> bundleContext = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			bundleContext = (HashMap<String, String>) bundle
					.get("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT");
		}
		if (bundleContext != null) {
			// Entries from the extra overwrite the null handle set by the no-argument constructor.
			result.putAll(bundleContext);
		} else {
			throw new RuntimeException("Controller Context not Found");
		}
		return result;
	}

	public String getContextString() {
 		return get("com.eldato.android.view.controller.CONTEXT_STRING");
	}

	public void setContextString(String contextString) {
		put("com.eldato.android.view.controller.CONTEXT_STRING", contextString);
	}

	public String getErrorText() {
 		return get("com.eldato.android.view.controller.ERROR_TEXT");
	}

	public void setErrorText(String errorText) {
		put("com.eldato.android.view.controller.ERROR_TEXT", errorText);
	}

	public String getModelHandle() {
 		return get("com.eldato.android.view.controller.MODEL_HANDLE");
	}

	public void setModelHandle(String modelHandle) {
		put("com.eldato.android.view.controller.MODEL_HANDLE", modelHandle);
	}

	public String getPaneId() {
 		return get("com.eldato.android.view.controller.PANE_ID");
	}

	public void setPaneId(String paneId) {
		put("com.eldato.android.view.controller.PANE_ID", paneId);
	}

	public String getViewControllerHandle() {
 		return get("com.eldato.android.view.controller.VIEW_CONTROLLER_HANDLE");
	}

	public void setViewControllerHandle(String viewControllerHandle) {
		put("com.eldato.android.view.controller.VIEW_CONTROLLER_HANDLE", viewControllerHandle);
	}
	
	public String getViewType() {
		return get("com.eldato.android.view.controller.VIEW_TYPE");
	}

	public void setViewType(String viewType) {
		put("com.eldato.android.view.controller.VIEW_TYPE", viewType);
	}

}
