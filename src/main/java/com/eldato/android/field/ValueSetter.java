/*
 * Setters through which a control accepts text, a flag, integers, enabled state and a selected
 * index.
 */
package com.eldato.android.field;

public interface ValueSetter {

    public void setText2(String s);

    public void setFlag(boolean value);

    public void setIntValue(Integer value);

    public void setIntValues(Integer[] values);

    public void setEnabled(boolean enabled);

    public void setSelectedIndex(Integer index);

}
