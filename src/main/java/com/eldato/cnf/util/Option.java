package com.eldato.cnf.util;

/**
 * An optional value: either a Some holding the value, or None. value() on None throws.
 */
public abstract class Option<T> {

    public abstract boolean isSome();

    public abstract T value();
}
