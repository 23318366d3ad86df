package com.eldato.cnf;

/**
 * Colours the data source gives for a bound value, as Android ARGB ints; null when not set.
 */
public class CNFAnnotations {

    public Integer foregroundColor;
    public Integer backgroundColor;
}
