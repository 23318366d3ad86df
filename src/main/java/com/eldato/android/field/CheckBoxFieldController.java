/*
 * Binds one boolean field of a record to an Android CheckBox. The base controller pushes a display
 * value in through setValue, which ticks the box only when that value equals the formatter's yes
 * text. User taps flow back out through a change listener that commits a Boolean into the edit
 * record. The listener is attached in setEditRecord, and only when no earlier bind has already
 * built the actions.
 */
package com.eldato.android.field;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.app.core.ValueComparator;
import com.app.core.ValueFormatter;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.FieldDef;
import com.eldato.model.PropertyDef2;

public class CheckBoxFieldController extends FieldController implements HasView {

    protected CheckBox checkBox;

    public CheckBox getCheckBox() {
        return this.checkBox;
    }

    @Override
    public Object getValue() {
        return getCheckBox().isChecked() ? true : false;
    }

    @Override
    public void setValue(Object value ) {
        // The value must be a String: any other type throws ClassCastException, and null throws
        // NullPointerException.
        boolean isChecked = ((String) value).equals(ValueFormatter.yesText);
        // When the state does change, setChecked fires the listener added in setEditRecord. That
        // listener compares against the stored value, so a value that came from the record is not
        // committed back again.
        if (isChecked != getCheckBox().isChecked()) {
            getCheckBox().setChecked(isChecked);
        }
    }

    @Override
    public View getView() {
        return getCheckBox();
    }

	public CheckBoxFieldController(RecordBase dataSource,
                                   PropertyDef2 fieldDescriptor,
                                   boolean readOnly,
                                   FieldDef actions,
                                   AsyncImageLoader formatter,
                                   ValueChangeListener actionHandler,
                                   LinearLayout container,
                                   CheckBox checkBox) {
		super(dataSource, fieldDescriptor, readOnly, actions, formatter, actionHandler, container);
        this.checkBox = checkBox;
	}


    @Override
    public void setEditRecord(EditableRecord editDataSource) {
        // The flag is read before calling super, because super's bind builds the actions and sets
        // the flag; read afterwards, it would always be true.
        boolean alreadyBuilt = isActionsBuilt();
        super.setEditRecord(editDataSource);
        if (!alreadyBuilt) {
            getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // getRawValue prefers pending edits over the stored record, so only a real
                    // user change reaches commitValue.
                    Boolean newValue = getCheckBox().isChecked() ? Boolean.TRUE : Boolean.FALSE;
                    if (!ValueComparator.isEqual(newValue, getRawValue())) {
                        commitValue(newValue);
                    }
                }
            });
        }
    }

}
