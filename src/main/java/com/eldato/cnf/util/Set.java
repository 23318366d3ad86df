package com.eldato.cnf.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Immutable wrapper over a HashSet. added and removed copy all elements in O(n). Iteration order
 * is HashSet order.
 */
@SuppressWarnings("unchecked")
public final class Set<T> implements Iterable<T> {

    private HashSet<T> elements;

    /**
     * Constructs a new set from the given elements table.
     */
    private Set(HashSet<T> elements) {
        // Takes ownership of the given HashSet without copying.
        this.elements = elements;
    }

    /**
     * Constructs a new set with the initial given elements.
     */
    public Set(T... itms) {
        HashSet<T> initialElements = new HashSet(itms.length);
        for (T elem : itms) {
            // Duplicate arguments collapse to one element.
            initialElements.add(elem);
        }
        this.elements = initialElements;
    }

    /**
     * Constructs a new empty set.
     */
    public Set() {
        this.elements = new HashSet(0);
    }

    /**
     * Returns a new Set with the item added.
     * 
     * @return a new set
     */
    public Set<T> added(T item) {
        HashSet<T> newElements = new HashSet<T>(elements.size() + 1);
        newElements.addAll(this.elements);
        newElements.add(item);
        // Adding an element already present still returns a new, equal-sized copy.
        return new Set(newElements);
    }

    public Option<T> find(Predicate<T> pred) {

        Option<T> result = None.none();
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            if (pred.eval(thisItem)) {
                result = new Some<T>(thisItem);
                break;
            }
        }
        return result;
    }

    /**
     * Is the item in the Set?
     * 
     * @return true or false
     */
    public boolean contains(T item) {
        boolean result = false;
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            // Scans every element with equals, O(n), rather than a hash lookup.
            if (thisItem == null ? item == null : thisItem.equals(item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns an iterator over the elements in this set.
     * 
     * @return an iterator over the elements in this set
     */
    public Iterator<T> iterator() {
        return new SetIter<T>(this);
    }

    /**
     * Returns a new vector with each item mapped into a single view.
     * 
     * @return a new vector with each item mapped into a single view
     */
    public <R> Vector<R> map(Function1<T, R> function) {

        // The result is a Vector, so equal mapped values are all kept, in HashSet order. Each
        // added copies, which makes this O(n²).
        Vector<R> result = new Vector<R>();
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            result = result.added(function.eval(thisItem));
        }
        return result;
    }

    /**
     * Removes the specified item and returns a new set.
     * 
     * @return a new set that does not contain the specified item
     */
    public Set<T> removed(T item) {

        HashSet<T> newElements = new HashSet(this.elements.size());
        newElements.addAll(this.elements);
        // Removing an absent item still returns a copy.
        newElements.remove(item);

        return new Set(newElements);
    }

    /**
     * Returns the number of elements in this set.
     * 
     * @return the number of elements in this set
     */
    public int size() {
        return this.elements.size();
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append('[');
        Iterator<T> thisIt = iterator();
        boolean written = false;
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            if (written) {
                sb.append(',');
            }
            written = true;
            sb.append(thisItem + "");
        }
        return sb.append(']').toString();
    }

    /**
     * Exposes the backing iterator for SetIter. The set is never mutated after construction.
     */
    protected final Iterator<T> backingIterator() {
        return this.elements.iterator();
    }
}
