/*
 * Holds an x/y position as a pair of RichNums. make first looks for X and Y relation entries,
 * keyed by those classes' unqualified names. For a missing coordinate it falls back to the first
 * RichNumUsage key whose name starts with "Horizontal" or "Vertical". If a coordinate is found
 * neither way, make throws NativeFormsException.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.Vector;

public class Origin extends Property {

    /**
     * The lookup keys are computed once, when the class loads.
     */
    private static final String xName = StringTools.unqualifiedName(X.class);
    private static final String yName = StringTools.unqualifiedName(Y.class);

    public final RichNum x;
    public final RichNum y;

    /* --- Constructor(s) --- */

    public Origin(double x, double y) {
        this.x = new RichNum(x);
        this.y = new RichNum(y);
    }

    public Origin(RichNum x, RichNum y) {
        this.x = x;
        this.y = y;
    }

    /* --- Public --- */

    public static Origin make(Vector<Assoc<String, Object>> values) {
        RichNum x, y;

        //
        // Check for X relation
        //
        Option<Object> optionRef = AssocList.get(xName, values);
        if (optionRef.isSome()) {
            // The stored value must be an X relation; its richNum becomes the x coordinate.
            X xRel = (X)optionRef.value();
            x = (RichNum)xRel.richNum;
        } else {
            // Fallback: accepts a justification-style entry such as a key named after a Horizontal
            // usage.
            RichNum richNum = ImportTools.getHorizontalRichNum(values);
            if (null == richNum) {
                throw new NativeFormsException("Cannot find X value");
            }
            x = (RichNum) richNum;
        }

        //
        // Check for Y relation
        //
        optionRef = AssocList.get(yName, values);
        if (optionRef.isSome()) {
            Y yRel = (Y)optionRef.value();
            y = (RichNum)yRel.richNum;
        } else {
            // Y is resolved the same way, using the Vertical usages as the fallback.
            RichNum richNum = (RichNum) ImportTools.getVerticalRichNum(values);
            if (null == richNum) {
                throw new NativeFormsException("Cannot find Y value");
            }
            y = richNum;
        }

        return new Origin(x, y);
    }

    @Override
    public String defaultFormatted() {
        return "Origin("
                + "x="
                + x
                + ","
                + "y="
                + y
                + ")";
    }
}
