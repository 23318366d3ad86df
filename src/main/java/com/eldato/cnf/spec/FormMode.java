package com.eldato.cnf.spec;

/**
 * The mode a value is formatted for.
 */
public enum FormMode {
    Display,
    Edit
}
