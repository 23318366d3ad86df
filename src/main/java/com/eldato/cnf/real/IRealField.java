package com.eldato.cnf.real;

import android.view.MotionEvent;

import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.spec.Color;

/**
 * An Android view that shows a GUI component on the form. CNFFrameView hit-tests these and sends
 * them taps.
 */
public interface IRealField {

    GUIComponent getGUIComponent();

    /** Takes focus only when the component may be edited. */
    void setFocusable();

    void onTap(MotionEvent event);

    void setEnableTouch(boolean enable);

    /**
     * The colour of a field in error: ERROR_COLOR_A as an Android ARGB int, ERROR_COLOR for the
     * canvas painters.
     */
    class Util {
        public static final Color ERROR_COLOR = new Color(255.0, 160.0, 160.0, 1.0);
        public static final int ERROR_COLOR_A = android.graphics.Color.argb(255, 255, 160, 160);

        private Util() {
        }
    }
}
