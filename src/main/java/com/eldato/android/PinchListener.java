package com.eldato.android;

import android.graphics.Point;
import android.view.GestureDetector;

/**
 * Receives the gestures a PinchGestureDetector sees: the single-finger gestures of
 * GestureDetector, and two-finger pinches. The source is the object handed to
 * PinchGestureDetector.onTouch with the event.
 */
public interface PinchListener extends GestureDetector.OnGestureListener {

    void onPinchStart(Object source, Point finger1, Point finger2);

    void onPinchEnd(Object source);

    /**
     * The fingers moved apart by distance steps of the detector's sensitivity.
     */
    void onZoomIn(Object source, Point finger1, Point finger2, double distance);

    /**
     * The fingers moved together by distance steps of the detector's sensitivity.
     */
    void onZoomOut(Object source, Point finger1, Point finger2, double distance);
}
