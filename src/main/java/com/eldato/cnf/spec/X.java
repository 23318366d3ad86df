package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A single x value, read from a RichNum usage element or a plain number.
 */
public class X extends Property {

    public final RichNum richNum;

    public X(RichNum richNum) {
        this.richNum = richNum;
    }

    public static X make(Vector<Assoc<String, Object>> values) {
        return new X(ImportTools.getRichNum(values));
    }

    @Override
    public String defaultFormatted() {
        return "X(" + richNum + ")";
    }
}
