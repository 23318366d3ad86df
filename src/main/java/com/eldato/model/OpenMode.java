/*
 * Enum with exactly two constants, MINIMUM and RECURSIVE_OPEN, and no fields or behaviour.
 */
package com.eldato.model;

public enum OpenMode {
    MINIMUM,
    RECURSIVE_OPEN
};
