package com.eldato.android.field;

/**
 * Common value access of an editor.
 */
public interface EditorBase {

  Object getValue();

  void setValue(Object value);
}
