/*
 * Edits a LocalDate field through a text box that opens a date picker dialog instead of the
 * keyboard. setValue keeps the chosen date in selectedDate and shows it formatted in the box. A
 * date picked in the dialog both updates the box and is committed to the edit record. buildActions
 * adds click and focus listeners that open the picker, and the base class runs it on the first
 * bind.
 */
package com.eldato.android.field;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.core.ValueFormatter;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.FieldDef;
import com.eldato.model.PropertyDef2;

import org.joda.time.LocalDate;

public class DatePickerFieldController extends FieldController implements HasView {
    private LocalDate selectedDate;
    private EditText dateField;

    private EditText getDateField() {
        return this.dateField;
    }

    public DatePickerFieldController(RecordBase dataSource,
                                     PropertyDef2 fieldDescriptor,
                                     boolean readOnly,
                                     FieldDef actions,
                                     AsyncImageLoader formatter,
                                     ValueChangeListener actionHandler,
                                     LinearLayout container,
                                     EditText dateField) {
        super(dataSource, fieldDescriptor, readOnly, actions, formatter, actionHandler, container);
        this.dateField = dateField;
        this.dateField.setInputType(0); // no soft keyboard; the date comes from the picker dialog
    }

    @Override
    public Object getValue() {
        return this.selectedDate == null ? null : this.selectedDate;
    }

    @Override
    public void setValue(Object value ) {
        // null clears both the text and selectedDate.
        if (value == null) {
            getDateField().setText("");
        } else {
            if (value instanceof LocalDate) {
                getDateField().setText(ValueFormatter.format(value, getFieldDescriptor(), false));
            } else {
                // Only null or a LocalDate is accepted; anything else throws before selectedDate
                // is assigned.
                throw new RuntimeException("DatePickerConterollerDialog expecting Date");
            }
        }
        // The cast here cannot fail, because the checks above have already let through only null
        // or a LocalDate.
        this.selectedDate = (LocalDate) value;
    }

    @Override
    public View getView() {
        return getDateField();
    }

    @Override
    protected Object fetchDisplayValue(Row row) {
        return getValue(row);
    }

    @Override
    protected void buildActions() {
        // Any action icons from the base class are added to the container before the picker
        // listeners are set.
        super.buildActions();

        getDateField().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        // The focus listener opens the picker when the field is reached without a tap, for example
        // by moving focus from another view.
        getDateField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showDatePicker();
                }
            }
        });
    }

    private void showDatePicker() {
        // setValue runs first to refresh the text and selectedDate. commitValue then writes the
        // date to the edit record and notifies the change listener if the date differs from the
        // previous value.
        DateTimePickerDialog.DateEnteredListener classListener = new DateTimePickerDialog.DateEnteredListener() {
            @Override
            public void onDateEntered(LocalDate date) {
                setValue(date);
                commitValue(date);
            }
        };
        // The current selection, which may be null, is handed to the dialog as its starting date.
        // The listener is the only link back from the dialog.
        new DateTimePickerDialog(getContext(), classListener, selectedDate);
        // Dropping focus lets a later focus gain fire the focus listener again and reopen the
        // picker.
        getDateField().clearFocus();
    }
}
