/*
 * Describes a value-selection component, adding an entry order, initial text, a line count, a bold
 * flag, an alignment and a text color to the inherited component fields. make gathers these from
 * spec pairs with fixed fallbacks and passes them to the constructor. entrySeq() exposes the order
 * through EntryCapable.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class ValuePicker extends Component implements EntryCapable  {

    /**
     * Entry order; -1 when the spec has no EntrySeq.
     */
    public final int entrySeq;
    public final String text;
    public final int numberOfLines;
    public final boolean bold;
    public final TextAlignment textAlignment;
    public final Color textColor;

    /**
     * Argument order: text, numberOfLines, bold, textAlignment and textColor, then the component
     * fields padding, binding, layout and backgroundColor that go to the superclass.
     */
    public ValuePicker(
            String id,
            int entrySeq,
            String text,
            int numberOfLines,
            boolean bold,
            TextAlignment textAlignment,
            Color textColor,
            Edges padding,
            Binding binding,
            Layout layout,
            Color backgroundColor)
    {
        super(id, padding, binding, layout, backgroundColor);
        this.entrySeq = entrySeq;
        this.text = text;
        this.numberOfLines = numberOfLines;
        this.bold = bold;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
    }
    
    /**
     * SpecFactory can reach this by reflection as a public static make(Vector), so renaming it or
     * changing its parameter makes that lookup fail. Fallbacks: entrySeq -1, empty text, one line,
     * bold false, Left alignment, black text, zero padding, and null binding, layout and
     * background color.
     */
    public static ValuePicker make(Vector<Assoc<String, Object>> assocs) {

        final String id = ImportTools.getId(assocs);
        final int entrySeq = ImportTools.getInteger("EntrySeq", assocs, -1);
        final String text = ImportTools.getString("Text", assocs, "");
        final int numberOfLines = ImportTools.getInteger("NumberOfLines", assocs, 1);
        final boolean bold = ImportTools.getBoolean("Bold", assocs, false);
        TextAlignment textAlignment = ImportTools.getTextAlignment(assocs, TextAlignment.Left);
        final Color textColor = ImportTools.getColor("TextColor", assocs, Color.Black);

        final Edges padding = ImportTools.getEdges(Globals.PADDING, assocs, Padding.ZERO);
        final Binding binding = ImportTools.getBinding(Globals.BINDING, assocs, null);
        final Layout layout = ImportTools.getLayout(Globals.LAYOUT, assocs, null);
        final Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, assocs, null);

        return new ValuePicker(id, entrySeq, text, numberOfLines, bold, textAlignment, textColor, padding, binding, layout, backgroundColor );

    }

    @Override
    public int entrySeq() {
        return entrySeq;
    }

    /**
     * All fields, including numberOfLines and bold, are printed.
     */
    @Override
    public String defaultFormatted() {
        return "ValuePicker("
                + "id=" + this.id
                + ",entrySeq=" + this.entrySeq
                + ",text=" + this.text
                + ",numberOfLines=" + this.numberOfLines
                + ",bold=" + this.bold
                + ",textAlignment=" + this.textAlignment
                + ",textColor=" + this.textColor
                + ",padding=" + this.padding
                + ",binding=" + this.binding
                + ",layout=" + this.layout
                + ",backgroundColor=" + this.backgroundColor
                + ")";
    }

}
