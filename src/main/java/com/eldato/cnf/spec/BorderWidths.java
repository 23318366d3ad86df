package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the BorderWidths element as Edges, with the same Top, Left, Bottom and Right entries as Padding.
 */
public class BorderWidths implements PropertyFactory {

    private BorderWidths() {
    }

    public static Edges make(Vector<Assoc<String, Object>> values) {
        return Padding.make(values);
    }
}
