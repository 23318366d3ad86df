/*
 * Holds a barcode scanner field's spec: make reads it from parsed element entries and
 * defaultFormatted prints it. Only the fields shared by every Component are kept.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A field filled by scanning a barcode. It has no GUI class, so forms skip it when they are
 * shown.
 */
public class BarcodeScanner extends Component {

    public BarcodeScanner(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor) {
        super(id, padding, binding, layout, backgroundColor);
    }

    /**
     * Padding defaults to Padding.ZERO; binding, layout and background colour default to null when
     * their element is absent.
     */
    public static BarcodeScanner make(Vector<Assoc<String, Object>> values) {
        String id = ImportTools.getId(values);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        return new BarcodeScanner(id, padding, binding, layout, backgroundColor);
    }

    @Override
    public String defaultFormatted() {
        // Fields print in a fixed order, and a null field prints as "null", e.g.
        // "BarcodeScanner(id=s1,padding=...,binding=null,layout=null,backgroundColor=null)".
        return "BarcodeScanner("
                + "id=" + id
                + ",padding=" + padding
                + ",binding=" + binding
                + ",layout=" + layout
                + ",backgroundColor=" + backgroundColor
                + ")";
    }
}
