/*
 * Shows a GUIDatePicker as a text view. A tap asks the GUI object to start a date pick unless
 * setInError has marked the field, which also tints its background. setFocusable makes the view
 * unfocusable, and touch toggling has no effect.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIDatePicker;

public class RealDatePicker extends AppCompatTextView implements IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return datePicker;
    }

    private GUIDatePicker datePicker;
    public GUIDatePicker getGUIDatePicker() { return datePicker; }
    public void setGUIDatePicker(GUIDatePicker picker) { this.datePicker = picker; }


    /**
     * Nothing in this class clears the flag, so date picking stays blocked once it is set.
     */
    private boolean inError;
    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public RealDatePicker(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }

    @Override
    public void onTap(MotionEvent event) {
        if (!inError) {
            datePicker.requestDatePick();
        }
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }

    @Override
    public void setFocusable() {
        this.setFocusable(false);
    }
}
