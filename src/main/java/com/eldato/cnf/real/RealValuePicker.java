/*
 * A text view for a value-picker field, tied to a GUIValuePicker that it returns as its GUI
 * component. Both a tap and a gain of focus ask that GUIValuePicker for a value pick, unless
 * setInError has marked the view, which also paints the error background. Touch enabling gates
 * only the focus path, and setFocusable makes the view focusable only when the component reports
 * isMaintainableDef().
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIValuePicker;

public class RealValuePicker extends AppCompatTextView implements IRealField {

    private boolean inError;
    private boolean enableTouch = true;
    private GUIValuePicker guiValuePicker;

    public RealValuePicker(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }

    @Override
    public GUIComponent getGUIComponent(){
        return guiValuePicker;
    }

    public boolean getEnableTouch(){
        return enableTouch;
    }

    @Override
    public void setEnableTouch(boolean enableTouch) {
        this.enableTouch = enableTouch;
    }

    public GUIValuePicker getGUIValuePicker() {
        return guiValuePicker;
    }

    public void setGUIValuePicker(GUIValuePicker guiValuePicker) {
        this.guiValuePicker = guiValuePicker;
    }

    @Override
    public void setFocusable() {
        // getGUIComponent() returns guiValuePicker, so setGUIValuePicker must have run before this
        // call.
        if (!this.getGUIComponent().isMaintainableDef()) {
            this.setFocusable(false);
        } else {
            // Being focusable in touch mode lets a tap move focus here, and onFocusChanged then
            // opens the picker.
            this.setFocusableInTouchMode(true);
            this.setFocusable(true);
        }
    }

    public void setInError() {
        inError = true;
        this.setBackgroundColor(IRealField.Util.ERROR_COLOR_A);
    }

    @Override
    public void onTap(MotionEvent evt) {
        if(!inError) guiValuePicker.requestValuePick();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only a gain of focus triggers a pick, and losing focus does nothing. The inError check
        // matches onTap, while enableTouch set to false suppresses only this path.
        if (gainFocus && !inError && this.getEnableTouch()) {
            guiValuePicker.requestValuePick();
        }
    }
}
