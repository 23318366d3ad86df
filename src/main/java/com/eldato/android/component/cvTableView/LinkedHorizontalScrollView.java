package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that scrolls its linked view along with it, so the scrolled header and
 * the scrolled columns stay in line. It does not scroll while a pinch resizes a column.
 */
public class LinkedHorizontalScrollView extends HorizontalScrollView {

    private LinkedHorizontalScrollView linkedView;
    private boolean pinching;

    public LinkedHorizontalScrollView(Context context) {
        super(context);
    }

    public LinkedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void linkTo(LinkedHorizontalScrollView view) {
        this.linkedView = view;
    }

    public void pinchStarted() {
        pinching = true;
    }

    public void pinchEnded() {
        pinching = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The linked view calls back here only if its position really changes, so this ends.
        if (linkedView != null && linkedView.getScrollX() != l) {
            linkedView.scrollTo(l, linkedView.getScrollY());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !pinching && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pinching || super.onTouchEvent(ev);
    }
}
