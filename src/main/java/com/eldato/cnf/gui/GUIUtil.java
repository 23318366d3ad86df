/*
 * Holds static helpers for GUI components; setupFont turns the spec's bold, italic and underline
 * flags into a TextView's typeface style and paint flags.
 */
package com.eldato.cnf.gui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class GUIUtil {

    private GUIUtil() {
    }

    /**
     * Applies the spec's style flags to the default typeface; underline is a paint flag.
     */
    public static void setupFont(TextView view, boolean bold, boolean italic, boolean underline) {
        // Bold plus italic ORs to BOLD|ITALIC, which is BOLD_ITALIC.
        int style = Typeface.NORMAL;
        if (bold) {
            style |= Typeface.BOLD;
        }
        if (italic) {
            style |= Typeface.ITALIC;
        }
        view.setTypeface(null, style);
        if (underline) {
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            // Clearing the flag removes an underline set on an earlier call and keeps the other
            // paint flags.
            view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
