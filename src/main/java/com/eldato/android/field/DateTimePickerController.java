/*
 * Binds a date-time field to an EditText the user cannot type into: tapping or focusing it opens a
 * date/time picker dialog seeded with the current value. The picked LocalDateTime is shown
 * formatted and committed. The LocalDateTime itself is kept in a field and returned as the value,
 * while the EditText only holds its formatted text.
 */
package com.eldato.android.field;

import android.text.InputType;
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

import org.joda.time.LocalDateTime;

/**
 *
 * DateTimePickerController
 *
 * Edit view using the device EditText field, edited through a date/time picker dialog.
 *
 */
public class DateTimePickerController extends FieldController implements HasView {

  /**
   * The value itself, null when cleared; setValue derives the EditText text from it.
   */
  private LocalDateTime dateTime;
  private EditText editText;

  public DateTimePickerController(RecordBase formModel, PropertyDef2 propertyDef, boolean initialEditMode,
                                  FieldDef designerFieldDef, AsyncImageLoader imageLoader, ValueChangeListener valueChangeListener,
                                  LinearLayout propertyLayout, EditText editText) {

    super(formModel, propertyDef, initialEditMode, designerFieldDef, imageLoader, valueChangeListener, propertyLayout);
    this.editText = editText;
    // disabling text entry, obliging user to use picker dialog
    this.editText.setInputType(InputType.TYPE_NULL);
  }

  private EditText getEditText() {
    return editText;
  }

  @Override
  public Object getValue() {
    return dateTime;
  }

  @Override
  public void setValue(Object value) {

    // Null clears both the text and the stored value. Any type other than LocalDateTime throws
    // before the stored value changes, so a failed call keeps the old value.
    if (value == null) {
      getEditText().setText("");
    } else if (value instanceof LocalDateTime) {
      getEditText().setText(ValueFormatter.format(value, getFieldDescriptor(), false));
    } else {
      throw new RuntimeException("DateTimePickerConterollerDialog expecting Timestamp");
    }

    // always keep (maybe null) date
    dateTime = (LocalDateTime) value;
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
    getEditText().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPicker();
      }
    });
    getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens the picker; showPicker clears focus right after, so the next
        // focus opens it again.
        if (hasFocus) {
          showPicker();
        }
      }
    });
  }

  private void showPicker() {

    final DateTimePickerDialog.TimestampEnteredListener listener = new DateTimePickerDialog.TimestampEnteredListener() {

      @Override
      public void onTimestampEntered(LocalDateTime localDateTime) {
        // setValue runs before commitValue, so the text and stored value already match what is
        // committed.
        setValue(localDateTime);
        commitValue(localDateTime);
      }
    };

    new DateTimePickerDialog(getContext(), listener, dateTime);
    getEditText().clearFocus();
  }
}
