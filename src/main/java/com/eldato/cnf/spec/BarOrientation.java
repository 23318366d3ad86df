package com.eldato.cnf.spec;

/**
 * Lower case, because toString is passed on as BarGauge's orientation string.
 */
public enum BarOrientation {
    vertical,
    horizontal
}
