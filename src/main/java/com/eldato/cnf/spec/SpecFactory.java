/*
 * Turns a spec key and its key/value pairs into an object by trying three strategies in a fixed
 * order. First it builds a RichNum when the key names a RichNumUsage constant. Next it uses the
 * result of a static make method on a class of that name in the spec package. Last it takes the
 * bare string literal. The first non-null result wins, so a key matching a usage name never
 * reaches class lookup.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.Vector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpecFactory {

    private SpecFactory() {
    }

    public static final Object make(
            String key,
            Vector<Assoc<String, Object>> assocs
    ) throws IllegalAccessException, InvocationTargetException {
        Object result = null;
        if (null == (result = richNumForUsage(key, assocs))) {
            if (null == (result = makeFromSpecClass(key, assocs))) {
                // check if literal
                if (null == (result = stringFromLiteral(key, assocs))) {
                    // Reached only when all three strategies return null; the method then returns
                    // null.
                    Logger.warning("Specification factory not found at: " + key);
                }
            }
        }
        return result;

    }

    /**
     * The enum constants are fetched once and scanned by name on each call.
     */
    private static final RichNumUsage usages[] = RichNumUsage.class.getEnumConstants();

    private static final Object richNumForUsage(
            String key,
            Vector<Assoc<String, Object>> assocs
    ) {
        RichNum result = null;
        RichNumUsage richNumUsage = null;

        for (RichNumUsage usage : usages) {
            if (usage.name().equals(key)) {
                richNumUsage = usage;
                break;
            }
        }
        if (null == richNumUsage) {
            return null;
        }

        // The value comes from the literal text, e.g. "50" gives 50.0; when no literal is present
        // it is 0, and text that parseDouble rejects throws NumberFormatException.
        Option optionValue = AssocList.get("(STRING_LITERAL)", assocs);
        double value = 0;
        if (optionValue.isSome()) {
            value = Double.parseDouble((String) optionValue.value());
        }
        result = new RichNum(value, richNumUsage);
        return result;
    }

    private static final Object makeFromSpecClass(
            String key,
            Vector<Assoc<String, Object>> assocs
    )
            throws IllegalAccessException, InvocationTargetException {
        // A missing class or a missing public make(Vector) yields null, so the next strategy runs.
        // A make that returns null also falls through. Exceptions thrown inside make surface as
        // InvocationTargetException.
        String className = Globals.SPEC_PACKAGE_NAME + "." + key;
        try {
            Class<?> klass = Class.forName(className);
            try { // NoSuchMethodException not necessarily an error
                Method make = klass.getMethod("make", Vector.class);
                Object result = make.invoke(null, assocs);
                return result;
            } catch (NoSuchMethodException e) {
                //ignore, not error
            }
        } catch (ClassNotFoundException e) {
            //ignore, not an error
        }
        return null;
    }

    private static final Object stringFromLiteral(
            String key,
            Vector<Assoc<String, Object>> assocs
    ) {
        // Ignores the key and returns whatever string literal the pairs hold.
        Option optionValue = AssocList.get("(STRING_LITERAL)", assocs);
        if (optionValue.isSome()) {
            return (String) optionValue.value();
        } else {
            return null;
        }
    }

}
