/*
 * Holds the right-side value of an Either: isRight is true, right returns the value, and asking
 * for left throws a RuntimeException.
 */
package com.eldato.cnf.util;

public class Right<A, B> extends Either<A, B> {

    private final B value;

    public Right(B value) {
        this.value = value;
    }

    public boolean isLeft() {
        return false;
    }

    public boolean isRight() {
        return true;
    }

    public String toString() {
        return "Right(" + this.value + ")";
    }
    
    public A left() {
        throw new RuntimeException("Right cannot provide a left side value");
    }

    public B right() {
        return this.value;
    }
}
