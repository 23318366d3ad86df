package com.eldato.cnf.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a Cons from its head to nil. Removal is unsupported because Cons is immutable.
 */
public class ConsIter<T> implements Iterator<T> {

    private Cons<T> current;

    public ConsIter(Cons<T> cons) {
        this.current = cons;
    }

    public boolean hasNext() {
        return current.isNotEmpty();
    }

    public T next() {
        if (current.isNil()) {
            throw new NoSuchElementException("ConsIter.next()");
        }
        T item = current.head();
        current = current.tail();
        return item;
    }

    public void remove() {
        throw new UnsupportedOperationException("ConsIter.remove()");
    }
}
