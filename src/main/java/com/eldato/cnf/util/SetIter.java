package com.eldato.cnf.util;

import java.util.Iterator;

/**
 * Iterates a Set through its backing iterator. Removal is unsupported because Set is immutable.
 */
public class SetIter<T> implements Iterator<T> {

    private final Iterator<T> backingIterator;

    public SetIter(Set<T> set) {
        this.backingIterator = set.backingIterator();
    }

    public boolean hasNext() {
        return backingIterator.hasNext();
    }

    public T next() {
        return backingIterator.next();
    }

    public void remove() {
        throw new UnsupportedOperationException("SetIter.remove()");
    }
}
