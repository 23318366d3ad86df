/*
 * Drives PinchGestureDetector with made-up touch events and checks which pinch starts, zoom steps,
 * pinch ends and taps it reports. A listener records each callback as a string. Each test builds a
 * detector with one zoom sensitivity and feeds it a first finger down, a second finger, moves and
 * ups, in that order. It then compares the whole recorded list in one assertion.
 */
package com.eldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eldato.android.fragment.ListPaneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How the list's pinch detector tells zoom steps, pinch ends and taps apart (density 1). */
@RunWith(RobolectricTestRunner.class)
public class PinchGestureDetectorTest {

    /**
     * Callbacks in the order they arrive. The listener fills it and the final assertion reads it.
     * It starts empty in each test because JUnit makes a new instance for every test method.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * Only pinch, zoom and tap callbacks are recorded. The other gesture callbacks do nothing
     * beyond their return value.
     */
    private final PinchListener listener = new PinchListener() {
        public void onPinchStart(Object source, Point finger1, Point finger2) { heard.add("start " + source); }
        public void onPinchEnd(Object source) { heard.add("end " + source); }
        // Steps are cast to int, so the recorded strings hold only the whole part of each step
        // count.
        public void onZoomIn(Object source, Point finger1, Point finger2, double steps) { heard.add("in " + (int) steps); }
        public void onZoomOut(Object source, Point finger1, Point finger2, double steps) { heard.add("out " + (int) steps); }
        public boolean onDown(MotionEvent e) { return true; }
        public void onShowPress(MotionEvent e) { }
        public boolean onSingleTapUp(MotionEvent e) { heard.add("tap"); return true; }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return true; }
        public void onLongPress(MotionEvent e) { }
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return true; }
    };

    @Test
    public void fingersMovingApartOrTogetherZoomByWholeSteps() {
        PinchGestureDetector detector = new PinchGestureDetector(RuntimeEnvironment.getApplication(), listener,
                PinchGestureDetector.ZoomSensitivity.fine);
        long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action's pointer-index bits, so the POINTER_DOWN and
        // POINTER_UP actions below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_DOWN, 5, 100));
        // The second finger going down starts the pinch: the event is consumed and onPinchStart
        // fires with this source.
        assertTrue(detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 5, 100, 150)));
        assertTrue(detector.isPinching());
        // 50 -> 75 px apart: two steps of 10 dp; then 75 -> 72: less than a step; then 72 -> 52: two steps back.
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_MOVE, 5, 90, 165));
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_MOVE, 5, 92, 164));
        // The assertion expects this move to be recorded as "out 1".
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_MOVE, 5, 100, 152));
        // Lifting the second finger ends the pinch before the first finger's up, so the last
        // ACTION_UP adds nothing.
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_POINTER_UP | second, 5, 100, 152));
        assertFalse(detector.isPinching());
        detector.onTouch("SCROLLED", ListPaneTest.fingers(down, MotionEvent.ACTION_UP, 5, 100));
        // The source object is passed through unchanged to the start and end callbacks.
        assertEquals("[start SCROLLED, in 2, out 1, end SCROLLED]", heard.toString());
    }

    @Test
    public void coarseStepsAreThirtyDpAndOneFingerTapsGoToTheGestureListener() {
        PinchGestureDetector detector = new PinchGestureDetector(RuntimeEnvironment.getApplication(), listener,
                PinchGestureDetector.ZoomSensitivity.course);
        long down = SystemClock.uptimeMillis();
        // One finger down and up at the same point, with no move, reaches onSingleTapUp and is
        // recorded as "tap".
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_DOWN, 5, 100));
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_UP, 5, 100));
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_DOWN, 5, 100));
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 5, 100, 150));
        // The fingers go from 50 to 90 px apart. The 40 px gain holds one whole 30 dp step at
        // density 1, with 10 px left over.
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_MOVE, 5, 80, 170));
        // No POINTER_UP comes first here: the final ACTION_UP alone still produces the end
        // callback.
        detector.onTouch("FIXED", ListPaneTest.fingers(down, MotionEvent.ACTION_UP, 5, 80));
        assertEquals("[tap, start FIXED, in 1, end FIXED]", heard.toString());
    }
}
