/*
 * A blank view whose measured width can be pinned: setLockedSize applies the width at once, and
 * onMeasure applies it again after the normal pass, keeping the measured height.
 */
package com.eldato.gml;

import android.content.Context;
import android.view.View;

import com.eldato.android.AppLog;

public class GMLFiller extends View {

	private static AppLog.TaggedLog lockedMeasureRule = new AppLog.TaggedLog(GMLLayout.class, false);

	public GMLFiller(Context context) {
		super(context);
	}
	
	Integer lockedSize = null;
	public Integer getLockedSize() {
		return lockedSize;
	}
	public void setLockedSize(Integer lockedSize) {
		this.lockedSize = lockedSize;

		setMeasuredDimension(lockedSize, getMeasuredHeight());
	}
	
	public void resetLocked() {
		setLockedSize(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// While null, the default measurement stands; resetLocked stores 0, so the width stays
		// pinned at zero.
		if (getLockedSize() != null) {
			setMeasuredDimension(getLockedSize(), getMeasuredHeight());
		}
	}

}
