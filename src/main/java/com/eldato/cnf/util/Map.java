package com.eldato.cnf.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Immutable wrapper over a HashMap. Every update copies the whole table in O(n). Iteration order
 * is HashMap order, not insertion order.
 */
@SuppressWarnings("unchecked")
public final class Map<K, V> implements Iterable<Assoc<K, V>> {

    private HashMap<K, V> table;

    /**
     * Constructs a new map from the given table.
     */
    private Map(HashMap<K, V> table) {
        // Takes ownership of the table without copying. Callers pass a fresh table that nothing
        // else holds.
        this.table = table;
    }

    /**
     * Constructs a new map with the initial given associations.
     */
    public Map(Assoc<K, V>... assocs) {

        // With duplicate keys, the later assoc wins.
        HashMap<K, V> initialTable = new HashMap<K, V>(assocs.length);
        for (Assoc<K, V> assoc : assocs) {
            initialTable.put(assoc.key, assoc.value);
        }
        this.table = initialTable;
    }

    /**
     * Constructs a new empty map.
     */
    public Map() {
        this.table = new HashMap(0);
    }

    /**
     * Returns a new Map updated with the (key, value) pair.
     * 
     * @return a new map
     */
    public Map<K, V> updated(K key, V value) {
        // Copy-on-write: this map's table is left unchanged.
        HashMap<K, V> replacementTable = new HashMap<K, V>(table.size() + 1);
        replacementTable.putAll(this.table);
        replacementTable.put(key, value);
        return new Map(replacementTable);
    }

    public Option<Assoc<K, V>> find(Predicate<Assoc<K, V>> pred) {

        Option<Assoc<K, V>> result = None.none();
        Iterator<java.util.Map.Entry<K, V>> entryIterator = entryIterator();
        while (entryIterator.hasNext()) {
            java.util.Map.Entry<K, V> thisEntry = entryIterator.next();
            // A new Assoc is built for each entry. "First" means first in HashMap order, which is
            // unspecified.
            Assoc<K, V> thisAssoc = new Assoc(thisEntry.getKey(), thisEntry.getValue());
            if (pred.eval(thisAssoc)) {
                result = new Some(thisAssoc);
                break;
            }
        }
        return result;
    }

    /**
     * Returns the value associated with 'key'.
     * 
     * @return the value associated with 'key' or null
     */
    public V get(K key) {
        // Returns null both for a missing key and for a key mapped to null. Use containsKey to
        // tell them apart.
        return table.get(key);
    }

    /**
     * Does this map contain the specified key?
     * 
     * @return true or false
     */
    public boolean containsKey(K key) {
        return table.containsKey(key);
    }

    /**
     * Returns an iterator over the associations in this map.
     * 
     * @return an iterator over the associations in this map
     */
    public Iterator<Assoc<K, V>> iterator() {
        return new MapIter<K, V>(this);
    }

    /**
     * Returns a new map with each assoc mapped to new assocs.
     * 
     * @return a new map with each assoc mapped to new assocs
     */
    public <K2, V2> Map<K2, V2> map(Function1<Assoc<K, V>, Assoc<K2, V2>> function) {

        // If the function maps two assocs to the same key, the one iterated later wins. Each
        // updated() copies the table, so this is O(n²).
        Map<K2, V2> result = new Map<K2, V2>();
        Iterator<Assoc<K, V>> thisIt = iterator();
        while (thisIt.hasNext()) {
            Assoc<K, V> thisAssoc = thisIt.next();
            Assoc<K2, V2> newAssoc = function.eval(thisAssoc);
            result = result.updated(newAssoc.key, newAssoc.value);
        }
        return result;
    }

    /**
     * Removes the mapping for 'key' if it exists and returns a new map.
     * 
     * @return a new map without a mapping for the specified key
     */
    public Map<K, V> removed(K key) {
        HashMap<K, V> newTable = new HashMap(this.table.size());
        newTable.putAll(this.table);
        newTable.remove(key);
        return new Map(newTable);
    }

    /**
     * Returns the number of entries in this map.
     * 
     * @return the number of entries in this map
     */
    public int size() {
        return this.table.size();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        Iterator<Assoc<K, V>> i = iterator();
        while (i.hasNext()) {
            Assoc<K, V> thisAssoc = i.next();
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(thisAssoc + "");
        }
        return sb.append(']').toString();
    }

    /**
     * The table is never mutated after construction, so this live iterator is consistent for
     * MapIter.
     */
    protected final Iterator<java.util.Map.Entry<K, V>> entryIterator() {
        return this.table.entrySet().iterator();
    }
}
