/*
 * Collects, in list order, every property value that is a Component and drops all other values. An
 * empty list, or one without components, gives an empty vector.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class Children implements PropertyFactory {

    public static Vector<Component> make(Vector<Assoc<String, Object>> props) {

        Vector<Component> result = new Vector<>();

        for (Assoc<String, Object> assoc : props) {
            Object value = assoc.value;
            // result takes whatever added returns, so the loop always carries the returned vector
            // forward.
            result = (value instanceof Component) ? result.added((Component) value) : result;
        }
        return result;
    }
}
