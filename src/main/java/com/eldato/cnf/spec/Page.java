/*
 * Holds one page's spec. make reads the common fields and the children from parsed element
 * entries, and defaultFormatted prints the page with its subtree.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * One page of a form. Pages are stacked below each other, and a page's layout defaults to filling
 * the form.
 */
public class Page extends Container {

    public Page(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor, Vector<Component> children) {
        super(id, padding, binding, layout, backgroundColor, children);
    }

    /**
     * Padding defaults to Padding.ZERO, binding and background to null.
     */
    public static Page make(Vector<Assoc<String, Object>> values) {
        String id = ImportTools.getId(values);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        // A fresh Layout is the default, the one the class comment calls filling the form.
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, new Layout());
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        // A missing Children element gives an empty vector, so the children are never null.
        Vector<Component> children = ImportTools.getVector("Children", values, Vector.<Component>empty());
        return new Page(id, padding, binding, layout, backgroundColor, children);
    }

    @Override
    public String defaultFormatted() {
        // The children print last, after the inherited fields, in their own defaultFormatted form.
        return "Page("
                + "id=" + id
                + ",padding=" + padding
                + ",binding=" + binding
                + ",layout=" + layout
                + ",backgroundColor=" + backgroundColor
                + ",children=" + children
                + ")";
    }
}
