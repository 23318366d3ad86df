package com.eldato.cnf.util;

/**
 * Immutable key/value pair, the entry type of association lists and of Map iteration.
 */
public final class Assoc<K, V> {

    public final K key;
    public final V value;

    public Assoc(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public String toString() {
        return "(" + key + ":" + value + ")";
    }
}
