package com.eldato.cnf.gui;

import com.eldato.cnf.CNFAnnotations;

/**
 * A GUI component that shows the colours the data source gives for its value.
 */
public interface GUIAnnotation {

    void applyAnnotations(CNFAnnotations annotations);
}
