package com.eldato.cnf.spec;

/**
 * Marks a class whose static make(Vector) builds a property value rather than a spec of its own
 * type.
 */
public interface PropertyFactory {
}
