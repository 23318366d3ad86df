package com.eldato.cnf.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a Vector by index. Removal is unsupported because Vector is immutable.
 */
public class VectorIter<T> implements Iterator<T> {

    private final Vector<T> vector;
    private int index;

    public VectorIter(Vector<T> vector) {
        this.vector = vector;
    }

    public boolean hasNext() {
        return index < vector.size();
    }

    public T next() {
        if (index >= vector.size()) {
            throw new NoSuchElementException("VectorIter.next()");
        }
        return vector.get(index++);
    }

    public void remove() {
        throw new UnsupportedOperationException("VectorIter.remove()");
    }
}
