/*
 * Walks a Map's backing entries in the underlying HashMap's order, wrapping each entry in a new
 * Assoc of its key and value.
 */
package com.eldato.cnf.util;

import java.util.Iterator;

public class MapIter<K, V> implements Iterator<Assoc<K, V>> {

    private final Iterator<java.util.Map.Entry<K, V>> entryIterator;

    public MapIter(Map<K, V> map) {
        this.entryIterator = map.entryIterator();
    }

    public boolean hasNext() {
        return entryIterator.hasNext();
    }

    public Assoc<K, V> next() {
        java.util.Map.Entry<K, V> entry = entryIterator.next();
        return new Assoc(entry.getKey(), entry.getValue());
    }

    /**
     * Removal is refused, so the map cannot be changed while iterating.
     */
    public void remove() {
        throw new UnsupportedOperationException("ConsIter.remove()");
    }
}
