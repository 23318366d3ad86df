/*
 * Shows a chosen value in a text view whose line count comes from the spec, and leaves the choice
 * to the hosting view. make creates and styles the platform view and adds it to the hosting view.
 * Focus requests open the delegate's value picker. setValue formats the value through the
 * delegate, logs it and displays it, and getValue returns that displayed text.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.widget.TextView;

import com.eldato.android.AppLog;
import com.eldato.cnf.real.RealValuePicker;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Spec;
import com.eldato.cnf.spec.ValuePicker;

public class GUIValuePicker extends GUIAbstractText
		implements GUITappable, GUIValueHolder {
	public static GUIValuePicker make(Spec spec, GUIViewDelegate delegate) {
		final RealValuePicker rtf = new RealValuePicker(topForm((Component) spec, delegate)
				.getViewDelegate().getContext());
		setupReal(spec, rtf);
		GUIValuePicker ret = new GUIValuePicker((ValuePicker) spec, delegate, rtf);
		ret.topForm().getViewDelegate().addView(rtf);
		return ret;
	}

	public static void setupReal(Spec spec, RealValuePicker dtf) {
		ValuePicker dp = (ValuePicker) spec;
		dtf.setPadding(0, 0, 0, 0);
		// getNumberOfLines reports this same spec value.
		dtf.setLines(dp.numberOfLines);
		applyAlignment(dtf, dp.textAlignment);
		applyTextColor(dtf, dp.textColor, Color.BLACK);
	}

	private final RealValuePicker realValuePicker;

	@Override
	public void setInError() {
		realValuePicker.setInError();
	}

	public GUIValuePicker(ValuePicker spec, GUIViewDelegate delegate,
                             RealValuePicker real) {
		super(spec, delegate);
		real.setGUIValuePicker(this);
		realValuePicker = real;
		real.setGUIValuePicker(this);
	}

	@Override
	public TextView getRealView() {
		return realValuePicker;
	}

	@Override
	public void prepareForMode(boolean forEditing) {
		// The framing flag is true when the form hides control framing or when the picker is not
		// being edited.
		applyBackground(realValuePicker, valuePicker().backgroundColor,
				valuePicker().topForm().hideControlFraming || !forEditing);
	}

	public ValuePicker valuePicker() {
		return (ValuePicker) component;
	}

	public void requestValuePick() {
		getViewDelegate().valuePickerPickValue(valuePicker());
	}

	@Override
	public void requestFocusWithKeyboard() {
		requestValuePick();
	}

	@Override
	public Object getValue() {
		// Returns the formatted display text, so setValue followed by getValue gives back the
		// formatter's string rather than the original object.
		return this.realValuePicker.getText();
	}

	/**
	 * Formats the value through the view delegate, logs it and shows it.
	 */
	@Override
	public void setValue(Object data) {
		String formattedString = getViewDelegate().formatValue(component, data);
		AppLog.logInfo("Formatted ValuePicker: " + formattedString);
		realValuePicker.setText(formattedString);
	}

	@Override
	protected int getNumberOfLines() {
		return valuePicker().numberOfLines;
	}

	@Override
	protected boolean canInteract() {
		return this.getViewDelegate().valuePickerShouldInteract(valuePicker());
	}
}
