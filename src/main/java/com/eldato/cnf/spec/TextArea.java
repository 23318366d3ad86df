/*
 * Describes a multi-line text entry component. It adds an entry order, initial text, a line count,
 * a text color and bold, italic and underline flags to the inherited component fields. make reads
 * these from spec pairs with fixed fallbacks, and entrySeq() exposes the order through
 * EntryCapable.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class TextArea extends Component implements EntryCapable {


    /**
     * Entry order; -1 when EntrySeq is absent from the spec.
     */
    public final int entrySeq;
    public final String text;
    public final int numberOfLines;
    public final Color textColor;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;

    public TextArea(String id, int entrySeq, String text, int numberOfLines, Color textColor,
                 Edges padding, Binding binding, Layout layout, Color backgroundColor, boolean bold, boolean italic, boolean underline) {

        super(id, padding, binding, layout, backgroundColor);
        this.entrySeq = entrySeq;
        this.text = text;
        this.numberOfLines = numberOfLines;
        this.textColor = textColor;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;


    }

    /**
     * SpecFactory can reach this by reflection as a public static make taking one Vector, so keep
     * that signature. Fallbacks: entrySeq -1, empty text, one line, black text, zero padding,
     * false style flags, and null binding, layout and background color.
     */
    public static TextArea make(Vector<Assoc<String, Object>> assocs) {

        final String id = ImportTools.getId(assocs);
        final int entrySeq = ImportTools.getInteger("EntrySeq", assocs, -1);
        final String text = ImportTools.getString("Text", assocs, "");
        final int numberOfLines = ImportTools.getInteger("NumberOfLines", assocs, 1);
        final Color textColor = ImportTools.getColor("TextColor", assocs, Color.Black);

        final Edges padding = ImportTools.getEdges(Globals.PADDING, assocs, Padding.ZERO);
        final Binding binding = ImportTools.getBinding(Globals.BINDING, assocs, null);
        final Layout layout = ImportTools.getLayout(Globals.LAYOUT, assocs, null);
        final Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, assocs, null);
        final boolean bold = ImportTools.getBoolean("Bold", assocs, false);
        final boolean italic = ImportTools.getBoolean("Italic", assocs, false);
        final boolean underline = ImportTools.getBoolean("Underline", assocs, false);

        // The arguments follow the constructor's order, where padding follows textColor and the
        // style flags come last, unlike the field declaration order.
        return new TextArea(id, entrySeq, text, numberOfLines, textColor, padding, binding, layout, backgroundColor, bold, italic, underline);

    }


    @Override
    public int entrySeq() {
        return this.entrySeq;
    }


    /**
     * Omits bold, italic and underline, so areas that differ only in style print identically.
     */
    @Override
    public String defaultFormatted() {
        return "TextArea("
                + "id=" + this.id
                + ",entrySeq=" + this.entrySeq
                + ",text=" + this.text
                + ",numberOfLines=" + this.numberOfLines
                + ",textColor=" + this.textColor
                + ",padding=" + this.padding
                + ",binding=" + this.binding
                + ",layout=" + this.layout
                + ",backgroundColor=" + this.backgroundColor
                + ")";
    }

}
