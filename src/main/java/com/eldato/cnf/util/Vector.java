package com.eldato.cnf.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Immutable wrapper over an ArrayList. Every change copies all items in O(n), so building by
 * repeated added() calls is O(n²).
 */
@SuppressWarnings("unchecked")
public final class Vector<T> implements Iterable<T> {

    /**
     * One shared instance is possible because no method ever mutates an existing Vector's list.
     */
    private final static Vector<Object> EMPTY = new Vector();

    public final static <U> Vector<U> empty() {
        return (Vector<U>) EMPTY;
    }

    private final ArrayList<T> items;

    /**
     * Constructs a new empty Vector.
     */
    public Vector() {
        items = new ArrayList(0);
    }

    /**
     * Constructs a new Vector with the initial items
     */
    public Vector(Iterable<T> iterable) {
        // Copies the iterable's items, so later changes to the source do not affect this Vector.
        ArrayList<T> initialItems = new ArrayList<T>();
        Iterator<T> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            initialItems.add(item);
        }
        items = initialItems;
    }

    /**
     * Constructs a new Vector with the initial items
     */
    public Vector(T... itrbl) {
        ArrayList<T> initialItems = new ArrayList<T>(itrbl.length);
        for (T item : itrbl) {
            initialItems.add(item);
        }
        items = initialItems;
    }

    /**
     * Takes ownership of the list without copying. Callers pass a freshly built list.
     */
    private Vector(ArrayList<T> items) {
        this.items = items;
    }

    /**
     * Returns a new Vector with the item appended to existing items.
     * 
     * @return a new vector
     */
    public Vector<T> added(T item) {
        ArrayList<T> updatedItems = new ArrayList(items.size() + 1);
        updatedItems.addAll(this.items);
        updatedItems.add(item);

        return new Vector(updatedItems);
    }

    /**
     * Returns a new Vector with the iterable items appended to existing items.
     * 
     * @return a new vector
     */
    public Vector<T> added(Iterable<T> iterable) {
        ArrayList<T> updatedItems = new ArrayList(items.size() + 1);
        updatedItems.addAll(this.items);
        Iterator<T> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            updatedItems.add(item);
        }
        return new Vector(updatedItems);
    }

    public Option<T> find(Predicate<T> pred) {

        Option<T> result = None.none();
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            if (pred.eval(thisItem)) {
                result = new Some(thisItem);
                break;
            }
        }
        return result;
    }

    public int findIndex(Predicate<T> pred) {
        // Returns -1 when no item matches. AssocList.put relies on this to decide between updating
        // and appending.
        for (int i = 0; i < items.size(); i++) {
            if (pred.eval(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the item at the given index
     * 
     * @return the item at the given index
     */
    public T get(int index) {
        // Checked here so that any out-of-range index throws IndexOutOfBoundsException with a
        // message naming the index.
        if (index < 0 || index >= items.size()) {
            throw new IndexOutOfBoundsException("get " + index);
        }
        return items.get(index);
    }

    /**
     * Returns the index of the item if it exists, otherwise returns -1
     */
    public int indexOf(T item) {
        // Uses equals and accepts null. Returns the first matching position.
        return items.indexOf(item);
    }

    /**
     * Returns a new vector with the item inserted at the given index.
     */
    public Vector<T> inserted(int index, T item) {

        // An index equal to size() appends at the end.
        if (index > items.size()) {
            throw new IndexOutOfBoundsException("inserted " + index);
        }
        ArrayList<T> updatedItems = new ArrayList(items.size() + 1);
        updatedItems.addAll(this.items);
        updatedItems.add(index, item);

        return new Vector(updatedItems);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Returns an iterator over the items in this Vector.
     */
    public Iterator<T> iterator() {
        return new VectorIter<T>(this);
    }

    /**
     * Returns a reference to the last item or null if no such item.
     * 
     * @return a reference to the last item or null
     */
    public T last() {
        // Null is returned for an empty vector, and also when the last item itself is null.
        return size() != 0 ? get(size() - 1) : null;
    }

    /**
     * Returns a new vector with each item mapped into a single item.
     * 
     * @return a new vector with each item mapped into a single item
     */
    public <R> Vector<R> map(Function1<T, R> function) {

        // Each added copies the list, so mapping n items is O(n²).
        Vector<R> result = new Vector();
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            result = result.added(function.eval(thisItem));
        }
        return result;
    }

    public Vector<T> removed(int index) {

        if (index < 0 || index >= items.size()) {
            throw new IndexOutOfBoundsException("removed " + index);
        }

        ArrayList<T> updatedItems = new ArrayList<T>(items.size());
        updatedItems.addAll(this.items);
        updatedItems.remove(index);

        return new Vector(updatedItems);
    }

    /**
     * Returns the number of items in this vector.
     */
    public int size() {
        return items.size();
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

    public Vector<T> updated(int index, T item) {
        if (index < 0 || index >= items.size()) {
            throw new IndexOutOfBoundsException("updated " + index);
        }
        // Replaces in place, so the size is unchanged and only one copy is made.
        ArrayList<T> updatedItems = new ArrayList<T>(items.size());
        updatedItems.addAll(this.items);
        updatedItems.set(index, item);

        return new Vector(updatedItems);
    }
}
