package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the ForeColor element, with Red, Green, Blue and Alpha entries, as a Color.
 */
public class ForeColor implements PropertyFactory {

    private ForeColor() {
    }

    public static Color make(Vector<Assoc<String, Object>> values) {
        return ImportTools.getColorFromRGB(values);
    }
}
