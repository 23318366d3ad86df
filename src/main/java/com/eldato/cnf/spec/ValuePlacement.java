package com.eldato.cnf.spec;

/**
 * Lower case, because toString is passed on as the gauge's value placement string.
 */
public enum ValuePlacement {
    absolute,
    none
}
