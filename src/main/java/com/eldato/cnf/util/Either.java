package com.eldato.cnf.util;

/**
 * A value of one of two types. Check isLeft() or isRight() before asking for a side.
 */
public abstract class Either<A, B> {

    public abstract boolean isLeft();

    public abstract boolean isRight();

    public abstract A left();

    public abstract B right();
}
