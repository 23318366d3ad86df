package com.eldato.cnf.gui;

/**
 * Marks a GUI component whose real view takes keyboard focus.
 */
public interface GUIFocusable {
}
