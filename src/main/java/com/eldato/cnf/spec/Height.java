package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A single height value, read from a RichNum usage element or a plain number.
 */
public class Height extends Property {

    public final RichNum richNum;

    public Height(RichNum richNum) {
        this.richNum = richNum;
    }

    public static Height make(Vector<Assoc<String, Object>> values) {
        return new Height(ImportTools.getRichNum(values));
    }

    @Override
    public String defaultFormatted() {
        return "Height(" + richNum + ")";
    }
}
