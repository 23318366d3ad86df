package com.eldato.android.component;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.eldato.android.field.FieldController;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.Property;
import com.eldato.model.PropertyDef2;

/**
 * A view that shows one property of a record. The subclass supplies the FieldController that
 * binds the property to the view; binding a record goes through that controller.
 */
abstract public class FieldView extends RelativeLayout implements FieldEditor {

    private FieldController fieldController;
    private String propertyName;

    public FieldView(Context context) {
        super(context);
    }

    /**
     * Creates the field controller for the property. The record is not bound here; it is bound
     * later through bind or through the controller.
     */
    public void initWith(RecordBase record, String propertyName, PropertyDef2 propertyDef, boolean enabled, Property property,
                         LinearLayout noLabelLayout, AsyncImageLoader imageLoader, ValueChangeListener listener) {
        this.propertyName = propertyName;
        this.fieldController = createFieldController(record, propertyDef, enabled, property, imageLoader, listener, noLabelLayout);
    }

    protected abstract FieldController createFieldController(RecordBase record, PropertyDef2 propertyDef, boolean enabled, Property property,
                                                             AsyncImageLoader imageLoader, ValueChangeListener listener, LinearLayout noLabelLayout);

    /**
     * Null until initWith has run.
     */
    public FieldController getFieldController() {
        return fieldController;
    }

    @Override
    public void bind(EditableRecord editor) {
        if (fieldController != null) {
            fieldController.setEditRecord(editor);
        }
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }
}
