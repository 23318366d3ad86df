package com.eldato.cnf.util;

/**
 * The present side of an Option. The value may be null.
 */
public final class Some<T> extends Option<T> {

    private final T value;

    public Some(T value) {
        this.value = value;
    }

    public boolean isSome() {
        return true;
    }

    public T value() {
        return this.value;
    }

    public String toString() {
        return "Some(" + this.value + ")";
    }
}
