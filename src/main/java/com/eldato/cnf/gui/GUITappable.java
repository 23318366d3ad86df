package com.eldato.cnf.gui;

/**
 * Marks a GUI component that receives taps. CNFFrameView hit-tests only the real views of these.
 */
public interface GUITappable {
}
