/*
 * Static UI helpers: a time gate against repeated actions, a main-thread check, and background
 * setters that accept a color string or an int.
 */
package com.eldato.android.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.eldato.android.AndroidApplicationProvider;
import com.app.core.format.CellAttributes;
import com.eldato.android.AppLog;

public class UiUtil {
	private static long fLast = 0L;
	private static final long ELAPSED_GATE = 1500L;
	/**
	 * Allows at most one call per 1500 ms window, measured from the last allowed call; rejected
	 * calls do not move fLast. Example: allowed at 10000, rejected at 11000, allowed at 11600.
	 */
	public static boolean isAllowed() {
		boolean wAllowed = System.currentTimeMillis() - fLast > ELAPSED_GATE;
		if (wAllowed) {
			fLast = System.currentTimeMillis();
		} else {
			AppLog.logDebug("UiUtil.isAllowed() - REJECTED");
		}
		return wAllowed;
	}
	public static boolean isUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	public static void setBackgroundColor(View pView, String pColorNumber) {
		setBackgroundColor(pView, toColorNumber(pColorNumber).intValue());
	}
	public static void setBackgroundColor(View pView, int pColorNumber) {
		ColorDrawable wColorDrawable = new ColorDrawable(pColorNumber);
		setBackgroundDrawable(pView, wColorDrawable);
	}
	@SuppressLint("NewApi")
	public static void setBackgroundDrawable(View pView, Drawable pDrawable) {
		int wPaddingTop = 0;
		int wPaddingLeft = 0;
		int wPaddingRight = 0;
		int wPaddingBottom = 0;
		if (!AndroidApplicationProvider.getInstance().isLollipop()) {
			wPaddingTop = pView.getPaddingTop();
			wPaddingLeft = pView.getPaddingLeft();
			wPaddingRight = pView.getPaddingRight();
			wPaddingBottom = pView.getPaddingBottom();
		}
		if (AndroidApplicationProvider.getInstance().isJellyBean()) {
			pView.setBackground(pDrawable);
		} else {
			pView.setBackgroundDrawable(pDrawable);
		}
		if (!AndroidApplicationProvider.getInstance().isLollipop()) {
			pView.setPadding(wPaddingLeft, wPaddingTop, wPaddingRight, wPaddingBottom);
		}
	}
	/**
	 * A null string yields 0, which ColorDrawable treats as fully transparent; otherwise
	 * CellAttributes.toColor decides the value.
	 */
	public static Integer toColorNumber(String pColorString) {
		Integer wAnswer = 0;
		if (pColorString != null) { 
			wAnswer = CellAttributes.toColor(pColorString);
		}
		return wAnswer;
	}
}
