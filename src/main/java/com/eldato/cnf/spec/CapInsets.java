package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the CapInsets element as Edges, with the same Top, Left, Bottom and Right entries as Padding.
 */
public class CapInsets implements PropertyFactory {

    private CapInsets() {
    }

    public static Edges make(Vector<Assoc<String, Object>> values) {
        return Padding.make(values);
    }
}
