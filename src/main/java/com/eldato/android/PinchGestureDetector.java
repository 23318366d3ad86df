package com.eldato.android;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells two-finger pinches from other touches. Single-finger events go to a GestureDetector
 * that reports to the same listener; while two fingers are down, every change of their distance
 * by one sensitivity step is reported as a zoom in (apart) or zoom out (together).
 */
public class PinchGestureDetector {

    /**
     * The change in finger distance, in dp, that makes one zoom step.
     */
    public enum ZoomSensitivity {
        fine(10), course(30), superCourse(80);

        private final int stepDp;

        ZoomSensitivity(int stepDp) {
            this.stepDp = stepDp;
        }
    }

    private final PinchListener listener;
    private final GestureDetector gestureDetector;
    private final float density;
    private ZoomSensitivity sensitivity;
    private boolean pinching;
    private double lastDistance;

    public PinchGestureDetector(Context context, PinchListener listener, ZoomSensitivity sensitivity) {
        this.listener = listener;
        // A listener that also handles double taps gets them from the same detector.
        this.gestureDetector = new GestureDetector(context, listener);
        this.density = context.getResources().getDisplayMetrics().density;
        this.sensitivity = sensitivity;
    }

    public boolean isPinching() {
        return pinching;
    }

    public void setSensitivity(ZoomSensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Point midpoint(Point finger1, Point finger2) {
        return new Point((finger1.x + finger2.x) / 2, (finger1.y + finger2.y) / 2);
    }

    /**
     * Returns true while a pinch is going on; otherwise what the gesture detector returns.
     */
    public boolean onTouch(Object source, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!pinching && event.getPointerCount() == 2) {
                    pinching = true;
                    lastDistance = distance(event);
                    // The first finger's touch is no tap any more: the gesture detector forgets it.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    gestureDetector.onTouchEvent(cancel);
                    cancel.recycle();
                    listener.onPinchStart(source, finger(event, 0), finger(event, 1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    double step = sensitivity.stepDp * density;
                    double change = distance(event) - lastDistance;
                    int steps = (int) (change / step);
                    if (steps != 0) {
                        lastDistance += steps * step;
                        if (steps > 0) {
                            listener.onZoomIn(source, finger(event, 0), finger(event, 1), steps);
                        } else {
                            listener.onZoomOut(source, finger(event, 0), finger(event, 1), -steps);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinching && event.getPointerCount() <= 2) {
                    endPinch(source);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    endPinch(source);
                    return true;
                }
                break;
        }
        if (pinching) {
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    private void endPinch(Object source) {
        pinching = false;
        listener.onPinchEnd(source);
    }

    private static Point finger(MotionEvent event, int index) {
        return new Point((int) event.getX(index), (int) event.getY(index));
    }

    private static double distance(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
