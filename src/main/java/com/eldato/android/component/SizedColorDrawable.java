package com.eldato.android.component;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * ColorDrawable that reports the size of its bounds as its intrinsic size,
 * so an ImageView can measure it.
 */
public class SizedColorDrawable extends ColorDrawable {

    public SizedColorDrawable() {
        super();
    }
    public SizedColorDrawable(int color) {
        setColor(color);
    }

    /**
     * Bounds 0,0,120,80 report 120 wide and 80 high, so an ImageView measures it at that size.
     */
    @Override
    public int getIntrinsicHeight() {
        int intrinsic = super.getIntrinsicHeight();
        Rect bounds = getBounds();
        return bounds != null ? bounds.bottom - bounds.top : intrinsic;
    }

    @Override
    public int getIntrinsicWidth() {
        int intrinsic = super.getIntrinsicHeight();
        Rect bounds = getBounds();
        return bounds != null ? bounds.right - bounds.left : intrinsic;
    }
}
