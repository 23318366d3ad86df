package com.eldato.cnf.util;

import com.eldato.cnf.spec.NativeFormsException;

import java.util.Iterator;

/**
 * Immutable singly linked list. The empty list is the shared NIL node, whose head and tail are
 * both null, and isNil() tests only head == null.
 */
public final class Cons<T> implements Iterable<T> {

    private static final Cons<?> NIL = new Cons();

    /** Returns an empty cons. */
    public static <U> Cons<U> nil() {
        return (Cons<U>) NIL;
    }

    private final T head;

    private final Cons<T> tail;

    /** Constructs a new cons with the specified head item. */
    public Cons(T head) {
        // A null head would make this node look like nil, so null items can never be stored.
        if (head == null) {
            throw new NullPointerException("head");
        }
        this.head = head;
        this.tail = (Cons<T>) NIL;
    }

    /** Constructs a new cons with the specified head followed by the specified tail. */
    public Cons(T head, Cons<T> tail) {

        if (head == null) {
            throw new NullPointerException("head");
        }
        if (tail == null) {
            throw new NullPointerException("tail");
        }
        this.head = head;
        this.tail = tail;
    }

    private Cons() {
        this.head = null;
        this.tail = null;
    }

    /**
     * Returns a new cons with the specified item appended.
     * 
     * @return a new cons
     */
    public Cons<T> added(T item) {
        return appended(item);
    }

    /**
     * Returns a new cons with the specified item appended.
     * 
     * @return a new cons
     */
    public Cons<T> appended(T item) {
        // Copies this list reversed, pushes the item, then reverses back. For example, [1,2]
        // becomes [2,1], then [3,2,1], then [1,2,3]. This costs two O(n) passes and shares no
        // nodes.
        Cons<T> result = Cons.nil();
        for (T thisItem : this) {
            result = new Cons(thisItem, result);
        }
        return new Cons(item, result).reversed();
    }

    /**
     * Returns a new cons with the items appended.
     * 
     * @return a new cons
     */
    public Cons<T> appendedAll(final Cons<T> items) {
        // Reverses this list, pushes the items in order, then reverses back. For example, [1,2]
        // plus [3,4] gives [2,1], then [4,3,2,1], then [1,2,3,4].
        Cons<T> result = this.reversed();
        for (T thisItem : items) {
            result = new Cons(thisItem, result);
        }
        return result.reversed();
    }

    /**
     * Returns a new cons with the items appended.
     * 
     * @return a new cons
     */
    public Cons<T> appendedAll(T... items) {
        Cons<T> result = this.reversed();
        for (T item : items) {
            result = new Cons(item, result);
        }
        return result.reversed();
    }

    /**
     * Returns an Option in which the first item for which 'pred' is true has been put.
     * 
     * @return an Option in which the first item for which 'pred' is true has been put
     */
    public Option<T> find(Predicate<T> pred) {

        Option<T> result = None.none();
        Iterator<T> thisIter = iterator();
        while (thisIter.hasNext()) {
            T thisItem = thisIter.next();
            if (pred.eval(thisItem)) {
                result = new Some<T>(thisItem);
                break;
            }
        }
        return result;
    }

    /**
     * Walks 'index' tails from the front. An index equal to the length reaches nil and head()
     * throws. A larger index makes tail() throw on nil. Both throw NativeFormsException.
     */
    public T get(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("negative index exception");
        }
        Cons<T> that = this;
        int i = 0;
        while (i < index) {
            ++i;
            that = that.tail();
        }
        return that.head();
    }

    /**
     * Returns a reference to the first item.
     * 
     * @return a reference to the first item
     */
    public T head() {
        if (this.head == null) {
            throw new NativeFormsException("head() is not valid for Nil cons");
        }
        return this.head;
    }

    public boolean isEmpty() {
        return isNil();
    }

    public boolean isNil() {
        return this.head == null;
    }

    public boolean isNotEmpty() {
        return isNil() ? false : true;
    }

    /**
     * Returns an iterator over this cons and its items.
     * 
     * @return an iterator over this cons and its items
     */
    public ConsIter<T> iterator() {
        return new ConsIter<T>(this);
    }

    /**
     * Returns a reference to the last item.
     * 
     * @return a reference to the last item
     */
    public T last() {
        if (this.head == null) {
            throw new NativeFormsException("last() is not valid for Nil cons");
        }
        // The nil check above guarantees at least one item, so the result is never left null.
        T result = null;
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            result = (T) thisIt.next();
        }
        return result;
    }

    /**
     * Returns a new cons with each item mapped to new items.
     * 
     * @return a new cons with each item mapped to new items
     */
    public <R> Cons<R> map(Function1<T, R> function) {
        // Iterates the reversed list so that prepending the results restores the original order.
        // The function must not return null, or the Cons constructor throws.
        Cons<R> result = (Cons<R>) Cons.NIL;
        Iterator<T> thisIt = reversed().iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            result = new Cons(function.eval(thisItem), result);
        }
        return result;
    }

    /**
     * Returns a new cons with 'item' prepended. Equivalent to new Cons(item, this).
     * 
     * @return a new cons
     */
    public Cons<T> prepended(T item) {
        // O(1): this list is shared as the tail, not copied.
        return new Cons(item, this);
    }

    /**
     * Returns a new cons with the items prepended.
     * 
     * @return a new cons
     */
    public Cons<T> prependedAll(final Cons<T> items) {
        // Items are walked in reverse so they end up ahead of this list in their own order. This
        // list becomes the shared tail.
        Cons<T> result = this;
        Iterator<T> i = items.reversed().iterator();
        while (i.hasNext()) {
            T thisItem = (T) i.next();
            result = new Cons(thisItem, result);
        }
        return result;
    }

    /**
     * Returns a new cons with the items prepended.
     * 
     * @return a new cons
     */
    public Cons<T> prependedAll(T... items) {
        Cons<T> result = this;
        // Walks the array from its end for the same reason: the first array item must end up at
        // the front.
        for (int i = items.length - 1; i > -1; i--) {
            T item = items[i];
            result = new Cons(item, result);
        }
        return result;
    }

    /**
     * Removes every item matching 'item' and returns a new Cons without it.
     * 
     * @return a new Cons that doesn't contain the removed item
     */
    public Cons<T> removed(T item) {
        // Drops every item equal to 'item', not just the first. Kept items are collected reversed
        // and then turned back.
        Cons<T> result = (Cons<T>) Cons.NIL;
        Iterator<T> i = iterator();
        while (i.hasNext()) {
            T thisItem = i.next();
            if (!thisItem.equals(item)) {
                result = new Cons(thisItem, result);
            }
        }
        return result.reversed();
    }

    /**
     * 
     * Returns a new cons with the items reversed.
     * 
     * @return a new cons
     */
    public Cons<T> reversed() {
        Cons<T> result = (Cons<T>) Cons.NIL;
        Iterator<T> thisIt = iterator();
        while (thisIt.hasNext()) {
            T thisItem = thisIt.next();
            result = new Cons(thisItem, result);
        }
        return result;
    }

    /** All but the first element */
    public Cons<T> tail() {
        if (this.head == null) {
            throw new NativeFormsException("tail() is not valid for Nil cons");
        }
        return this.tail;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        Iterator<T> thisItr = iterator();
        boolean written = false;
        while (thisItr.hasNext()) {
            T thisItem = thisItr.next();
            // Once an item was written, a comma is needed.
            if (written) {
                sb.append(',');
            }
            written = true;
            sb.append(thisItem + "");
        }
        return sb.append(']').toString();
    }

    /** Visit each item in the Cons and apply visitor.visit(T). */
    public void visit(Visitor<T> visitor) {
        Iterator<T> i = iterator();
        while (i.hasNext()) {
            T item = (T) i.next();
            visitor.visit(item);
        }
    }
}
