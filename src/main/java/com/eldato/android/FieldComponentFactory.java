package com.eldato.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.b.app.binding.EditorController;
import com.eldato.android.component.CachedImageView;
import com.eldato.android.component.ComponentEditText;
import com.eldato.android.component.DecimalInputFilter;
import com.eldato.android.component.FieldEditor;
import com.eldato.android.component.MultiLineEditText;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.field.CheckBoxFieldController;
import com.eldato.android.field.DatePickerFieldController;
import com.eldato.android.field.DateTimePickerController;
import com.eldato.android.field.FieldController;
import com.eldato.android.field.HasView;
import com.eldato.android.field.ImageController;
import com.eldato.android.field.ImageField;
import com.eldato.android.field.MultiSelectionController;
import com.eldato.android.field.TextController;
import com.eldato.android.field.TextField2;
import com.eldato.android.field.TimeController;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.FieldDef;
import com.eldato.model.LabelDef;
import com.eldato.model.PropertyDef2;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the view and the FieldController that show or edit one property, chosen by the
 * property's type, and sets up edit texts for the kind of data they take.
 */
public class FieldComponentFactory {

    /**
     * One row of a details pane: the label above the property's field, with the field's action
     * icons beside it. A row without a property shows its label alone.
     */
    static class LabeledField extends LinearLayout implements FieldEditor {

        private final FieldController controller;
        private final String propertyName;

        LabeledField(Context context, LabelDef label, FieldController controller, LinearLayout valueRow, String propertyName) {
            super(context);
            this.controller = controller;
            this.propertyName = propertyName;
            setOrientation(VERTICAL);
            if (label != null && label.getValue() != null) {
                TextView labelView = new TextView(context);
                labelView.setText(label.getValue());
                addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            if (valueRow != null) {
                addView(valueRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void bind(EditableRecord editor) {
            if (controller != null) {
                controller.setEditRecord(editor);
            }
        }

        @Override
        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public void requestFocusWithKeyboard() {
            if (controller != null) {
                View view = ((HasView) controller).getView();
                if (view instanceof EditText) {
                    ComponentEditText.showKeyboard(getContext(), (EditText) view);
                } else {
                    view.requestFocus();
                }
            }
        }

        @Override
        public Object getValue() {
            return controller != null ? controller.getValue() : null;
        }

        @Override
        public void setValue(Object value) {
            if (controller != null) {
                controller.setValue(value);
            }
        }
    }

    /**
     * The row for one property of a details pane. The record is bound later through bind.
     */
    public static FieldEditor createFieldComponent(LayoutInflater inflater, EditorController editor, PropertyDef2 prop,
                                                   FieldDef style, LabelDef label, boolean writable,
                                                   AsyncImageLoader imageLoader, ValueChangeListener listener) {
        Context context = inflater.getContext();
        FieldController controller = null;
        LinearLayout valueRow = null;
        if (prop != null) {
            valueRow = new LinearLayout(context);
            valueRow.setOrientation(LinearLayout.HORIZONTAL);
            controller = createController(context, editor.getEditableRecord(), prop, style, writable, imageLoader, listener, valueRow);
            // The field comes first; the controller adds its action icons after it.
            valueRow.addView(((HasView) controller).getView(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        return new LabeledField(context, label, controller, valueRow, prop != null ? prop.getName() : null);
    }

    /**
     * The controller for one property, with its view reachable through HasView. No record is
     * bound and the view has no parent; the caller places it and binds the record.
     */
    public static FieldController createAdapter(Context context, RecordBase dialogModel, PropertyDef2 prop, FieldDef style,
                                                boolean maintainable, AsyncImageLoader imageLoader, ValueChangeListener listener) {
        return createController(context, dialogModel, prop, style, maintainable, imageLoader, listener, null);
    }

    /**
     * Images (binary references) get an image view in either mode. A field that can't be edited
     * shows its text; an editable one gets the editor for its type: check box, date, time or date
     * and time picker, a spinner for code, object and list references and drop-down entries, an
     * upload field, or a text field.
     */
    private static FieldController createController(Context context, RecordBase record, PropertyDef2 prop, FieldDef style,
                                                    boolean writable, AsyncImageLoader imageLoader, ValueChangeListener listener,
                                                    LinearLayout container) {
        String type = prop.getType();
        if (DataTypes.BINARY_REF.equals(type)) {
            return new ImageController(record, prop, writable, style, imageLoader, listener, container, new CachedImageView(context));
        } else if (!writable) {
            return new TextController(record, prop, writable, style, imageLoader, listener, container, new TextView(context));
        } else if (DataTypes.BOOLEAN.equals(type)) {
            return new CheckBoxFieldController(record, prop, writable, style, imageLoader, listener, container, new CheckBox(context));
        } else if (DataTypes.DATE.equals(type)) {
            return new DatePickerFieldController(record, prop, writable, style, imageLoader, listener, container, new EditText(context));
        } else if (DataTypes.TIME.equals(type)) {
            return new TimeController(record, prop, writable, style, imageLoader, listener, container, new EditText(context));
        } else if (DataTypes.DATE_TIME.equals(type)) {
            return new DateTimePickerController(record, prop, writable, style, imageLoader, listener, container, new EditText(context));
        } else if (DataTypes.CODE_REF.equals(type) || DataTypes.OBJ_REF.equals(type) || DataTypes.COLOR_REF.equals(type)
                || DataTypes.LIST.equals(type) || (style != null && style.isDropDownEntry())) {
            MultiSelectionSpinner spinner = new MultiSelectionSpinner(context, DataTypes.LIST.equals(type));
            return new MultiSelectionController(record, prop, writable, style, imageLoader, listener, container, spinner);
        } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_UPLOAD_FILE)) {
            return new ImageField(record, prop, writable, style, imageLoader, listener, container, new EditText(context));
        } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_TEXT_BLOCK)) {
            return new TextField2(record, prop, writable, style, imageLoader, listener, container, new MultiLineEditText(context));
        } else {
            return new TextField2(record, prop, writable, style, imageLoader, listener, container, new EditText(context));
        }
    }

    public static void configureEditText(EditText editText, PropertyDef2 prop) {
        configureEditText(editText, prop, null, null);
    }

    public static void configureEditText(EditText editText, PropertyDef2 prop, FieldDef style) {
        configureEditText(editText, prop, style, null);
    }

    /**
     * Sets the keyboard and the input limits for the property: signed whole numbers, decimals
     * limited to the property's length and scale, e-mail, password, phone and URL text, and
     * multi-line text for text blocks (or when behavior is DATA_TEXT_BLOCK). Other text is limited
     * to the property's length. The field style's tool tip becomes the hint.
     */
    public static void configureEditText(EditText editText, PropertyDef2 prop, FieldDef style, String behavior) {
        String type = prop.getType();
        List<InputFilter> filters = new ArrayList<InputFilter>();
        int inputType;

        if (DataTypes.INT.equals(type) || DataTypes.LONG.equals(type) || "int".equals(type)) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (DataTypes.DECIMAL.equals(type) || DataTypes.DOUBLE.equals(type)) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            int scale = Math.max(prop.getPresScale(), 0);
            if (prop.getPropertyLength() > scale) {
                filters.add(new DecimalInputFilter(prop.getPropertyLength() - scale, scale));
            }
        } else {
            if (prop.matchesDataDictionaryKey(DataTypes.DATA_EMAIL)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_PASSWORD)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_TELEPHONE)) {
                inputType = InputType.TYPE_CLASS_PHONE;
            } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_URL)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            } else if (prop.matchesDataDictionaryKey(DataTypes.DATA_TEXT_BLOCK) || DataTypes.DATA_TEXT_BLOCK.equals(behavior)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            } else {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            }
            if (prop.getPropertyLength() > 0) {
                filters.add(new InputFilter.LengthFilter(prop.getPropertyLength()));
            }
        }

        editText.setInputType(inputType);
        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
        if (style != null && style.getToolTip() != null) {
            editText.setHint(style.getToolTip());
        }
    }
}
