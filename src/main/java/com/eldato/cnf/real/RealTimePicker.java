/*
 * A text view for a time-picker field, tied to a GUITimePicker that it returns as its GUI
 * component. A tap asks that GUITimePicker for a time pick unless setInError has marked the view,
 * which also paints the error background. Touch enabling is ignored, and the view never takes
 * focus.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUITimePicker;

public class RealTimePicker extends AppCompatTextView implements IRealField {

    private boolean inError;
    private GUITimePicker guiTimePicker;

    public RealTimePicker(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }

    @Override
    public GUIComponent getGUIComponent(){
        return guiTimePicker;
    }

    public GUITimePicker getGUITimePicker() {
        return guiTimePicker;
    }

    public void setGUITimePicker(GUITimePicker guiTimePicker) {
        this.guiTimePicker = guiTimePicker;
    }

    @Override
    public void setEnableTouch(boolean enableTouch) {
        //timePickers are always enabled
    }

    @Override
    public void setFocusable() {
        setFocusable(false);//timePickers never take focus
    }

    public void setInError() {
        inError = true;
        this.setBackgroundColor(IRealField.Util.ERROR_COLOR_A);
    }

    @Override
    public void onTap(MotionEvent evt) {
        // setGUITimePicker must have run before the first tap. Nothing resets inError, so once the
        // view is marked, every later tap is ignored.
        if(!inError) guiTimePicker.requestTimePick();
    }
}
