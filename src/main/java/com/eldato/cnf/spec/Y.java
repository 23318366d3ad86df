package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A single y value, read from a RichNum usage element or a plain number.
 */
public class Y extends Property {

    public final RichNum richNum;

    public Y(RichNum richNum) {
        this.richNum = richNum;
    }

    public static Y make(Vector<Assoc<String, Object>> values) {
        return new Y(ImportTools.getRichNum(values));
    }

    @Override
    public String defaultFormatted() {
        return "Y(" + richNum + ")";
    }
}
