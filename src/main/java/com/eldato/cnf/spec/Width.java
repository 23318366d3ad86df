package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A single width value, read from a RichNum usage element or a plain number.
 */
public class Width extends Property {

    public final RichNum richNum;

    public Width(RichNum richNum) {
        this.richNum = richNum;
    }

    public static Width make(Vector<Assoc<String, Object>> values) {
        return new Width(ImportTools.getRichNum(values));
    }

    @Override
    public String defaultFormatted() {
        return "Width(" + richNum + ")";
    }
}
