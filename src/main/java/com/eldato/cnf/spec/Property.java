package com.eldato.cnf.spec;

/**
 * Base of the value specs (layout, colour, edges, binding ...) that components carry as fields.
 */
public abstract class Property extends Spec {
}
