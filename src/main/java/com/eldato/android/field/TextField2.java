/*
 * Field controller for a plain text EditText. Every edit is parsed by ValueParser against the
 * field descriptor and committed, while setValue writes text only when it differs. For numeric
 * fields holding zero, the text is cleared on focus and restored on blur if nothing else was
 * entered, and every focus change is forwarded to actionHandler. Text-block fields get at least
 * three lines, and the selection action menu is suppressed when third-party apps are not allowed.
 */
package com.eldato.android.field;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.core.ClientApplication;
import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.ValueParser;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.FieldDef;
import com.eldato.model.PropertyDef2;
import com.eldato.util.StringUtils;

public class TextField2 extends FieldController implements HasView {

    protected EditText editText;
    /**
     * Text held while a zero-valued numeric field has focus.
     */
    protected CharSequence savedText;
    protected boolean multiLine;

    public TextField2(RecordBase record,
                      PropertyDef2 fieldDescriptor,
                      boolean isStyleEditable,
                      FieldDef fieldStyle,
                      AsyncImageLoader imageLoader,
                      ValueChangeListener valueListener,
                      LinearLayout root,
                      EditText view) {

        super(record, fieldDescriptor, isStyleEditable, fieldStyle, imageLoader, valueListener, root);
        this.editText = view;
        // Applied as a three-line minimum in setEditRecord.
        if (this.getFieldDescriptor().matchesDataDictionaryKey(DataTypes.DATA_TEXT_BLOCK)) {
            multiLine = true;
        }
        getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A zero numeric value is cleared while editing and restored on blur
                if (getFieldDescriptor() != null && getFieldDescriptor().isNumeric() && isZeroValue()) {
                    if (hasFocus) {
                        // Blank text is not saved, so savedText keeps any earlier value.
                        if (getEditText().getText().toString().trim().length() > 0) {
                            savedText = getEditText().getText().toString().trim();
                        }
                        // Posted to run after the focus change is handled; the resulting empty
                        // text also passes through the TextWatcher and is committed.
                        getEditText().post(new Runnable() {
                            @Override
                            public void run() {
                                getEditText().setText("");
                            }
                        });
                    } else {
                        // The outer check reads the text again on blur, so the restore happens
                        // only if the field still reads zero. Example: "0" is cleared to "" on
                        // focus, blank counts as zero, so "0" comes back; if "5" was typed the
                        // check fails and "5" stays.
                        if (savedText != null) {
                            getEditText().setText(savedText);
                        }
                    }
                }
                if (hasFocus) {
                    actionHandler.onFocusGained(fieldName);
                } else {
                    actionHandler.onFocusLost(fieldName);
                }
            }
        });
        // Returning false from onCreateActionMode cancels the action mode, so no cut, copy or
        // paste menu appears on selection.
        if (!ClientApplication.getInstance().canUseThirdPartyApps()) {
            getEditText().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }
                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }
                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }
                @Override
                public void onDestroyActionMode(ActionMode actionMode) {}
            });
        }
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
	public Object getValue() {
		// Parsed fresh from the current text on every call.
		return getFieldDescriptor() != null ? ValueParser.parseValue(getEditText().getText().toString(), getFieldDescriptor()) : null;
	}
	
	@Override
	public void setValue(Object value) {
        // Line endings are normalized before comparing, so a value differing only in line-ending
        // style does not rewrite the text; value must not be null.
        String newValue = StringUtils.normalizeLineEndings(value.toString());
        if (!newValue.equals(getEditText().getText().toString())) {
            getEditText().setText(newValue);
        }
    }
	
	@Override
	public View getView() {
		return getEditText();
	}

	@Override
	public void setEditRecord(EditableRecord r) {
        // Read before the super call; the setup below runs only if the actions were not built on
        // entry.
        boolean isBuilt = isActionsBuilt();
		super.setEditRecord(r);
        if (!isBuilt) {
            FieldComponentFactory.configureEditText(getEditText(), getFieldDescriptor(), getActions());
            // Commits the parsed value after every change, including the setText calls made by
            // setValue and by the focus handler.
            getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    Object value2 = ValueParser.parseValue(s.toString(), getFieldDescriptor());
                    commitValue(value2);
                }
            });
            if (multiLine) {
                getEditText().setMinLines(3);
            }
        }
	}

    /**
     * Blank text counts as zero and unparsable text as nonzero, because value keeps its 1.0
     * default. Examples: "0.00" gives true, "abc" gives false, "  " gives true.
     */
    private boolean isZeroValue() {
        String text = getEditText().getText().toString();
        if (text.trim().length() == 0) {
            text = "0";
        }
        float value = 1.0f;
        try {
            value = Float.valueOf(text);
        } catch (Exception ex) {}

        return value == 0.0f;
    }

}
