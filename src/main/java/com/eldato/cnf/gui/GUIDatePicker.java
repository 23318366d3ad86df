/*
 * Wraps a RealDatePicker text view as a form field whose value is chosen through the view delegate
 * rather than typed. make finds the top form and builds the real view from that form's context. It
 * then styles the view from the spec, links the two objects both ways and adds the view to the top
 * form's delegate. Requests for keyboard focus become a date-pick request. Values are stored as
 * the delegate-formatted text shown in the view, so getValue returns that text, not a date object.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.widget.TextView;

import com.eldato.cnf.real.RealDatePicker;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.DatePicker;
import com.eldato.cnf.spec.Spec;

public class GUIDatePicker extends GUIAbstractText implements GUITappable, GUIValueHolder {

    private final RealDatePicker picker;

    public static GUIDatePicker make(Spec spec, GUIViewDelegate viewDelegate) {
        GUIForm topForm = topForm((Component) spec, viewDelegate);
        RealDatePicker realDatePicker = new RealDatePicker(topForm.getViewDelegate().getContext());
        GUIDatePicker.setupReal(spec, realDatePicker);
        GUIDatePicker guiDatePicker = new GUIDatePicker((DatePicker)spec, viewDelegate, realDatePicker);
        guiDatePicker.topForm().getViewDelegate().addView(realDatePicker);
        return guiDatePicker;
    }

    /**
     * Styles the real view from the spec with no padding, a single line, and the spec's alignment
     * and text color. make calls it before the view is added to the form.
     */
    public static void setupReal(Spec spec, RealDatePicker realDatePicker) {
        DatePicker sDatePicker = (DatePicker)spec;
        realDatePicker.setPadding(0, 0, 0, 0);
        realDatePicker.setSingleLine();
        GUIAbstractText.applyAlignment(realDatePicker, sDatePicker.textAlignment);
        GUIAbstractText.applyTextColor(realDatePicker, sDatePicker.textColor, Color.BLACK);
    }

    public GUIDatePicker(DatePicker datePicker, GUIViewDelegate delegate, RealDatePicker realPicker) {
        super(datePicker, delegate);
        realPicker.setGUIDatePicker(this);
        picker = realPicker;
        picker.setGUIDatePicker(this);
    }

    public DatePicker datePicker() {
        return(DatePicker)component;
    }

    @Override
    public void prepareForMode(boolean modeIsEditing) {
        // Control framing is hidden when the top form asks for it, and also whenever the form is
        // not in editing mode.
        GUIAbstractText.applyBackground(picker, datePicker().backgroundColor, datePicker().topForm().hideControlFraming || !modeIsEditing);
    }

    public void requestDatePick() {
        getViewDelegate().datePickerPickValue(datePicker());
    }

    @Override
    public void requestFocusWithKeyboard() {
        this.requestDatePick();
    }

    @Override
    public TextView getRealView() {
        return picker;
    }

    @Override
    public Object getValue() {
        return picker.getText();
    }

    @Override
    public void setValue(Object value) {
        picker.setText(getViewDelegate().formatValue(component, value));
    }

    @Override
    public void setInError() {
        picker.setInError();
    }

    @Override
    protected int getNumberOfLines() {
        return 1;
    }

    @Override
    protected boolean canInteract() {
        return getViewDelegate().datePickerShouldInteract(datePicker());
    }

}
