package com.eldato.cnf.util;

import java.util.Iterator;

@SuppressWarnings("unchecked")
public class AssocList {

    /** Does the association list contain the given key? */
    public static <K, V> boolean containsKey(K key, Vector<Assoc<K, V>> assocList) {
        boolean result = false;
        Iterator<Assoc<K, V>> i = assocList.iterator();
        while (i.hasNext()) {
            Assoc<K, V> assoc = i.next();
            // Keys must be non-null because equals is called on the stored key. The scan stops at
            // the first match.
            if (assoc.key.equals(key)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /** Find the Option<V> value for the given key in the specified association list. */
    public static <K, V> Option<V> get(K key, Vector<Assoc<K, V>> assocList) {
        Option<V> result = None.none();
        Iterator<Assoc<K, V>> i = assocList.iterator();
        while (i.hasNext()) {
            Assoc<K, V> assoc = i.next();
            if (assoc.key.equals(key)) {
                result = new Some(assoc.value);
                break;
            }
        }
        return result;
    }

    /**
     * Collects the value of every entry whose key begins with 'key', keeping list order. Returns
     * the shared empty Vector when nothing matches.
     */
    public static <V> Vector<V> getStartsWith(String key, Vector<Assoc<String, V>> assocList) {
        Vector<V> result = Vector.empty();
        for (Assoc<String, V> assoc : assocList) {
            result = assoc.key.startsWith(key) ? result.added(assoc.value) : result;
        }
        return result;
    }

    /** Return a new Assoc list with the given key and value appended.
     * If the key already exists in the Assoc list, the value for the key is replaced.
     */
    public static <K, V> Vector<Assoc<K, V>> put(final K key, V value, Vector<Assoc<K, V>> assocList) {
        // An existing key is replaced at its current position, so each key keeps its
        // first-insertion order. A new key goes at the end. The given list is never modified.
        int index = assocList.findIndex(new Predicate<Assoc<K, V>>() {
            @Override
            public boolean eval(Assoc<K, V> arg) {
                return arg.key.equals(key);
            }
        });
        return index > -1 ? assocList.updated(index, new Assoc<K, V>(key, value)) : assocList.added(new Assoc(key,
                value));
    }
}
