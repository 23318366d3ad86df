package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the UncheckedColor element, with Red, Green, Blue and Alpha entries, as a Color.
 */
public class UncheckedColor implements PropertyFactory {

    private UncheckedColor() {
    }

    public static Color make(Vector<Assoc<String, Object>> values) {
        return ImportTools.getColorFromRGB(values);
    }
}
