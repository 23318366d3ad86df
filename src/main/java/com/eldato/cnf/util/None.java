package com.eldato.cnf.util;

import com.eldato.cnf.spec.NativeFormsException;

/**
 * The absent side of an Option. One shared instance serves every type.
 */
@SuppressWarnings("unchecked")
public final class None<T> extends Option<T> {

    private static final None<?> NONE = new None();

    public static <U> Option<U> none() {
        return (Option<U>) NONE;
    }

    private None() {
    }

    public boolean isSome() {
        return false;
    }

    public T value() {
        throw new NativeFormsException("value() is not valid for None");
    }

    public String toString() {
        return "None";
    }
}
