/*
 * Holds a cell's spec. make reads the common fields, the children and the border settings from
 * parsed element entries, and the children stay in the Container part. defaultFormatted prints the
 * cell and, through the children's own formatting, its subtree.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * A box that groups components and paints its background and borders. Its layout defaults to
 * filling its parent.
 */
public class Cell extends Container {

    /**
     * The width of each of the four border sides, read like Padding.
     */
    public final Edges borderWidths;
    /**
     * Null when no BorderColor element is given.
     */
    public final Color borderColor;

    public Cell(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor, Vector<Component> children,
                Edges borderWidths, Color borderColor) {
        super(id, padding, binding, layout, backgroundColor, children);
        this.borderWidths = borderWidths;
        this.borderColor = borderColor;
    }

    /**
     * Border widths default to zero and the border colour to null, so no border is drawn.
     */
    public static Cell make(Vector<Assoc<String, Object>> values) {
        String id = ImportTools.getId(values);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        // A fresh Layout is the default, the one the class comment calls filling the parent.
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, new Layout());
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        // Without a Children element the cell gets an empty vector, never null.
        Vector<Component> children = ImportTools.getVector("Children", values, Vector.<Component>empty());
        Edges borderWidths = ImportTools.getEdges("BorderWidths", values, Padding.ZERO);
        Color borderColor = ImportTools.getColor("BorderColor", values, null);
        return new Cell(id, padding, binding, layout, backgroundColor, children, borderWidths, borderColor);
    }

    @Override
    public String defaultFormatted() {
        // The border fields print before the inherited ones, and the children print last, so the
        // output of a deep tree grows with it.
        return "Cell("
                + "id=" + id
                + ",borderWidths=" + borderWidths
                + ",borderColor=" + borderColor
                + ",padding=" + padding
                + ",binding=" + binding
                + ",layout=" + layout
                + ",backgroundColor=" + backgroundColor
                + ",children=" + children
                + ")";
    }
}
