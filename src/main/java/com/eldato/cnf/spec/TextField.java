/*
 * Describes a single-line text entry component, adding initial text, an alignment, a text color, a
 * placeholder and style flags to the inherited component fields. make pulls each value from spec
 * pairs with a fixed fallback and calls the thirteen-argument constructor. entrySeq() reports the
 * entry order to EntryCapable callers.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 *
 * =TextField= element represents a single text entry field.
 *
 * Optional EntrySeq for entry ordering, -1 if not given.
 *
 */
public class TextField extends Component implements EntryCapable {

    public final int entrySeq;
    public final String text;
    public final TextAlignment textAlignment;
    public final Color textColor;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;

    /**
     * Placeholder text; an empty string when the spec gives none.
     */
    public final String placeholder;

    /**
     * The parameter order differs from the field order: placeholder sits after textColor, and
     * bold, italic and underline come after backgroundColor, so positional calls must match this
     * list.
     */
    public TextField(
            String id,
            int entrySeq,
            String text,
            TextAlignment textAlignment,
            Color textColor,
            String placeholder,
            Edges padding,
            Binding binding,
            Layout layout,
            Color backgroundColor,
            boolean bold,
            boolean italic,
            boolean underline)
    {
        super(id, padding, binding, layout, backgroundColor);
        this.entrySeq = entrySeq;
        this.text = text;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.placeholder = placeholder;
    }


    /**
     * SpecFactory can invoke this by reflection as a public static make(Vector), so its name and
     * single parameter must stay. Fallbacks: empty text and placeholder, Left alignment, black
     * text, zero padding, false style flags, and null binding, layout and background color.
     */
    public static TextField make(Vector<Assoc<String, Object>> assocs) {

        final String id = ImportTools.getId(assocs);
        final String text = ImportTools.getString("Text", assocs, "");

        final int entrySeq = ImportTools.getInteger("EntrySeq", assocs, -1);
        final Edges padding = ImportTools.getEdges(Globals.PADDING, assocs, Padding.ZERO);
        final String placeholder = ImportTools.getString("Placeholder", assocs, "");
        // Unlike the other ImportTools calls, the alignment lookup takes no key argument, so
        // getTextAlignment decides which entry it reads.
        TextAlignment textAlignment = ImportTools.getTextAlignment(assocs, TextAlignment.Left);
        final Color textColor = ImportTools.getColor("TextColor", assocs, Color.Black);

        final Binding binding = ImportTools.getBinding(Globals.BINDING, assocs, null);
        final Layout layout = ImportTools.getLayout(Globals.LAYOUT, assocs, null);
        final Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, assocs, null);
        final boolean bold = ImportTools.getBoolean("Bold", assocs, false);
        final boolean italic = ImportTools.getBoolean("Italic", assocs, false);
        final boolean underline = ImportTools.getBoolean("Underline", assocs, false);

        return new TextField(id, entrySeq, text, textAlignment, textColor, placeholder, padding, binding, layout, backgroundColor, bold, italic, underline);

    }

    @Override
    public int entrySeq() {
        return entrySeq;
    }

    /**
     * Lists the alignment and placeholder but not the bold, italic or underline flags.
     */
    @Override
    public String defaultFormatted() {
        return "TextField("
                + "id=" + this.id
                + ",entrySeq=" + this.entrySeq
                + ",text=" + this.text
                + ",textAlignment=" + this.textAlignment
                + ",textColor=" + this.textColor
                + ",placeholder=" + this.placeholder
                + ",padding=" + this.padding
                + ",binding=" + this.binding
                + ",layout=" + this.layout
                + ",backgroundColor=" + this.backgroundColor
                + ")";
    }
}
