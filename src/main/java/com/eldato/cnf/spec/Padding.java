/*
 * Reads the Padding element into Edges through make, one side per entry.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Inner spacing of a component. A missing side is 0.
 */
public class Padding extends Edges {

    /**
     * The argument order is top, left, bottom, right, the same as Edges.
     */
    public Padding(double top, double left, double bottom, double right) {
        super(top, left, bottom, right);
    }

    public static Padding make(Vector<Assoc<String, Object>> values) {
        // Each side is read on its own, so an element with only Top=4 gives (4, 0, 0, 0).
        return new Padding(
                ImportTools.getDouble("Top", values, 0.0),
                ImportTools.getDouble("Left", values, 0.0),
                ImportTools.getDouble("Bottom", values, 0.0),
                ImportTools.getDouble("Right", values, 0.0));
    }
}
