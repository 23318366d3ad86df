package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the PointerColor element, with Red, Green, Blue and Alpha entries, as a Color.
 */
public class PointerColor implements PropertyFactory {

    private PointerColor() {
    }

    public static Color make(Vector<Assoc<String, Object>> values) {
        return ImportTools.getColorFromRGB(values);
    }
}
