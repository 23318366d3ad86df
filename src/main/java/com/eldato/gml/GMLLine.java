package com.eldato.gml;

import android.content.Context;
import android.view.View;

/**
 * Render a line by filling a view vertical or horizontally.
 */
public class GMLLine extends View {

	/**
	 * Indicates which dimension is locked.
	 */
	private enum LOCK_TYPE {
		HEIGHT,
		WIDTH
	}
	
	/**
	 * Null until a setLocked call, and resetLocked does nothing until then.
	 */
	private LOCK_TYPE lockType;
	/**
	 * The thickness to use to show the line.
	 */
	private SizeProperty thickness;

	public SizeProperty getThickness() {
		return thickness;
	}
	public void setThickness(SizeProperty thickness) {
		this.thickness = thickness;
	}

	public GMLLine(Context context) {
		super(context);
	}
	
	/**
	 * Sets only the locked dimension to 0 and keeps the other one.
	 */
	public void resetLocked() {
		// reset only the locked dimension
		if (lockType == LOCK_TYPE.HEIGHT) {
			setMeasuredDimension(getMeasuredWidth(), 0);
		} else if (lockType == LOCK_TYPE.WIDTH) {
			setMeasuredDimension(0, getMeasuredHeight());
		}
	}

	/**
	 * Locks the measured height of the line.
	 * @param lockHeight
	 */
	public void setLockedHeight(int lockHeight) {
		lockType = LOCK_TYPE.HEIGHT;
		setMeasuredDimension(getMeasuredWidth(), lockHeight);
	}

	/**
	 * Locks the measured width of the line.
	 * @param lockWidth
	 */
	public void setLockedWidth(int lockWidth) {
		lockType = LOCK_TYPE.WIDTH;
		setMeasuredDimension(lockWidth, getMeasuredHeight());
	}
}
