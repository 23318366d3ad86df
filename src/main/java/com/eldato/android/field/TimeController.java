/*
 * Shows a LocalTime field in an EditText whose keyboard input is disabled, so values are entered
 * only through a DateTimePickerDialog. A tap or gaining focus opens the picker, seeded with the
 * current time. The picked time is displayed with ValueFormatter and committed. The time field,
 * not the text, is what getValue returns.
 */
package com.eldato.android.field;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.core.ValueFormatter;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.field.DateTimePickerDialog.TimeEnteredListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.PropertyDef2;
import com.eldato.model.FieldDef;

import org.joda.time.LocalTime;

/**
 * An implementation of FieldController which acts as a light wrapper around an EditText
 * and controls the entry of a LocalTime value via a DateTimePickerDialog
 */
public class TimeController extends FieldController implements HasView {

	private EditText editText;

	/**
	 * The value source for getValue. It is kept in step with the text by setValue.
	 */
	private LocalTime time;

	public TimeController(RecordBase descriptor, PropertyDef2 propertyDef,
			boolean readOnly, FieldDef options,
			AsyncImageLoader asyncImageLoader,
			ValueChangeListener changeListener, LinearLayout containerLayout,
			EditText editText) {
		super(descriptor, propertyDef, readOnly, options, asyncImageLoader,
				changeListener, containerLayout);
		this.editText = editText;
		// TYPE_NULL stops the soft keyboard from opening, so typed text never competes with the
		// picker.
		this.editText.setInputType(EditorInfo.TYPE_NULL);
	}

	private EditText getEditText() {
		return editText;
	}

	@Override
	public Object getValue() {
		return time;
	}

	@Override
	public void setValue(Object value) {
		// Null clears the text and a LocalTime is formatted for display. Any other type throws
		// before time is changed.
		if (value == null) {
			this.getEditText().setText("");
		} else if (value instanceof LocalTime) {
			this.getEditText().setText(ValueFormatter.format(value, getFieldDescriptor(), false));
		} else {
			throw new RuntimeException("TimePickerConterollerDialog expecting Time");
		}
		time = (LocalTime)value;
	}

	@Override
	public View getView() {
		return getEditText();
	}

	@Override
	protected Object fetchDisplayValue(Row row) {
		return getValue(row);
	}

	@Override
	protected void buildActions() {
		super.buildActions();

		// Both listeners open the picker: one on a tap and one when the field gains focus.
		getEditText().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showTimePicker();
			}
		});
		getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showTimePicker();
				}
			}
		});
	}

	private void showTimePicker() {
		TimeEnteredListener timeEnteredListener = new TimeEnteredListener() {

			@Override
			public void onTimeEntered(LocalTime time) {
				// The picked time is copied before it is shown and committed, and a null pick
				// clears the field.
				LocalTime value = time == null ? null : new LocalTime(time);
				TimeController.this.setValue(value);
				TimeController.this.commitValue(value);
			}
		};

		new DateTimePickerDialog(this.getContext(), timeEnteredListener, time);
		// Focus is cleared so that the next time the field gains focus, the picker opens again.
		this.getEditText().clearFocus();
	}

}
