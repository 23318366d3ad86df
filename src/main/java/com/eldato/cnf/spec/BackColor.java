package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Reads the BackColor element, with Red, Green, Blue and Alpha entries, as a Color.
 */
public class BackColor implements PropertyFactory {

    private BackColor() {
    }

    public static Color make(Vector<Assoc<String, Object>> values) {
        return ImportTools.getColorFromRGB(values);
    }
}
