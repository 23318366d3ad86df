/*
 * Lists the two aspect modes a spec value may name: Fit and Fill.
 */
package com.eldato.cnf.spec;

public enum AspectMode {
    Fit,
    Fill
}
