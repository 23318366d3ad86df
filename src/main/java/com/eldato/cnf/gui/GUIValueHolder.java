package com.eldato.cnf.gui;

/**
 * A GUI component that shows a bound value and may edit it.
 */
public interface GUIValueHolder {

    /** Is the binding usable for this component? Failures are reported and shown in error. */
    boolean isBoundCorrectly(GUIViewDelegate viewDelegate);

    Object getValue();

    void setValue(Object value);

    /** Marks the real view as bound wrongly. */
    void setInError();

    /** Shows the component for editing or for display. */
    void prepareForMode(boolean forEditing);

    /** Starts editing: keyboard for text, the picker for pickers. */
    void requestFocusWithKeyboard();
}
