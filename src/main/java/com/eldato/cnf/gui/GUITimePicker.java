/*
 * Shows a time value in a single-line text view and leaves the choice to the hosting view. make
 * creates and styles the platform view and adds it to the hosting view. Taps and focus requests go
 * to the delegate's time-picking call instead of a keyboard. The displayed text comes from the
 * delegate's formatter, and getValue returns that text as shown.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.widget.TextView;

import com.eldato.cnf.real.RealTimePicker;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Spec;
import com.eldato.cnf.spec.TimePicker;

/**
 * A GUIComponent class for a
 * {@link com.eldato.cnf.spec.TimePicker TimePicker}.
 */
public class GUITimePicker extends GUIAbstractText
		 implements GUITappable, GUIValueHolder {
	public static GUITimePicker make(Spec spec, GUIViewDelegate delegate) {
		final RealTimePicker rtf = new RealTimePicker(topForm((Component) spec, delegate)
				.getViewDelegate().getContext());
		setupReal(spec, rtf);
		GUITimePicker ret = new GUITimePicker((TimePicker) spec, delegate, rtf);
		ret.topForm().getViewDelegate().addView(rtf);
		return ret;
	}

	public static void setupReal(Spec spec, RealTimePicker dtf) {
		TimePicker dp = (TimePicker) spec;
		// Unlike labels and text fields, no font styling or spec text is applied here; content
		// arrives only through setValue.
		dtf.setPadding(0, 0, 0, 0);
		dtf.setSingleLine();
		applyAlignment(dtf, dp.textAlignment);
		applyTextColor(dtf, dp.textColor, Color.BLACK);
	}

	private final RealTimePicker realTimePicker;

	@Override
	public void setInError() {
		realTimePicker.setInError();
	}

	public GUITimePicker(TimePicker spec, GUIViewDelegate delegate,
                            RealTimePicker real) {
		super(spec, delegate);
		real.setGUITimePicker(this);
		realTimePicker = real;
		real.setGUITimePicker(this);
	}

	@Override
	public TextView getRealView() {
		return realTimePicker;
	}

	@Override
	public void prepareForMode(boolean forEditing) {
		// The framing flag is true when the form hides control framing or when the picker is not
		// being edited.
		applyBackground(realTimePicker, timePicker().backgroundColor,
                timePicker().topForm().hideControlFraming || !forEditing);
	}

	public TimePicker timePicker() {
		return (TimePicker) component;
	}

	public void requestTimePick() {
		getViewDelegate().timePickerPickValue(timePicker());
	}

	@Override
	public void requestFocusWithKeyboard() {
		requestTimePick();
	}

	@Override
	public Object getValue() {
		// Returns the formatted string that is displayed, not the object that was passed to
		// setValue.
		return this.realTimePicker.getText();
	}

	@Override
	public void setValue(Object data) {
		realTimePicker.setText(getViewDelegate().formatValue(component, data));
	}

	@Override
	protected int getNumberOfLines() {
		return 1;
	}

	@Override
	protected boolean canInteract() {
		return this.getViewDelegate().timePickerShouldInteract(timePicker());
	}
}
