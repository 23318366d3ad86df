/*
 * Declares what a field editor adds to EditorBase: binding to an EditableRecord, reporting its
 * property name, and taking focus with the keyboard.
 */
package com.eldato.android.component;

import com.app.core.format.EditableRecord;
import com.eldato.android.field.EditorBase;

public interface FieldEditor extends EditorBase {

    public void bind(EditableRecord editor);
    public String getPropertyName();
    public void requestFocusWithKeyboard();    
}
