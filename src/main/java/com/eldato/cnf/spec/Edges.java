/*
 * Immutable four-sided inset of doubles, used here for padding and cap insets, with value
 * equality, a matching hash and a text form.
 */
package com.eldato.cnf.spec;

public class Edges extends Property {

    /**
     * Shared all-zero instance.
     */
    public static final Edges ZERO = new Edges(0,0,0,0);
    
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    /* --- Constructor(s) --- */

    public Edges(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public String defaultFormatted() {
        return "Edges(" +
                "top=" + top + "," +
                "left=" + left + "," +
                "bottom=" + bottom + "," +
                "right=" + right +
            ")";
    }

    /* --- Overrides --- */

    @Override
    public boolean equals(Object obj) {
        // Compares all four sides with ==, so 0.0 and -0.0 count as equal.
        boolean result = false;
        if(obj instanceof Edges) {
           Edges thatEdges = (Edges) obj;
            if (
                   this.top == thatEdges.top
                && this.left == thatEdges.left
                && this.bottom == thatEdges.bottom
                && this.right == thatEdges.right
               ) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Truncates each side to int and sums them, so equal edges always hash alike; for example
        // (1.5, 2.7, 0, 0) hashes to 1 + 2 = 3.
        return (int) top + (int)left + (int)bottom + (int)right;
    }

    /* --- Public --- */

    public boolean notEmpty() {
        // True when at least one side is nonzero.
        return (0 != top || 0 != left || 0 != right || 0 != bottom);
    }

}
