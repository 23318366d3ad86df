/*
 * Describes a time entry component, adding an entry order, initial text, a bold flag, an alignment
 * and a text color to the inherited component fields. make fills these from spec pairs with fixed
 * fallbacks, and entrySeq() hands the order to EntryCapable callers.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class TimePicker extends Component implements EntryCapable {

    /**
     * Entry order; -1 when EntrySeq is not in the spec.
     */
    public final int entrySeq;
    public final boolean bold;
    public final String text;
    public final TextAlignment textAlignment;
    public final Color textColor;

    /**
     * Here text precedes bold, while the fields declare bold first; keep the argument order in
     * make aligned with this list.
     */
    public TimePicker(
            String id,
            int entrySeq,
            String text,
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
        this.bold = bold;
        this.text = text;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
    }

    /**
     * SpecFactory can find this by reflection as a public static make(Vector). Fallbacks: entrySeq
     * -1, bold false, empty text, Left alignment, black text, zero padding, and null binding,
     * layout and background color.
     */
    public static TimePicker make(Vector<Assoc<String, Object>> assocs) {

        final String id = ImportTools.getId(assocs);
        final int entrySeq = ImportTools.getInteger("EntrySeq", assocs, -1);
        final boolean bold = ImportTools.getBoolean("Bold", assocs, false);
        final Edges padding = ImportTools.getEdges(Globals.PADDING, assocs, Padding.ZERO);
        final String text = ImportTools.getString("Text", assocs, "");
        TextAlignment textAlignment = ImportTools.getTextAlignment(assocs, TextAlignment.Left);
        final Color textColor = ImportTools.getColor("TextColor", assocs, Color.Black);
        final Binding binding = ImportTools.getBinding(Globals.BINDING, assocs, null);
        final Layout layout = ImportTools.getLayout(Globals.LAYOUT, assocs, null);
        final Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, assocs, null);

        return new TimePicker(id, entrySeq, text, bold, textAlignment, textColor, padding, binding, layout, backgroundColor);

    }


    @Override
    public int entrySeq() {
        return entrySeq;
    }

    /**
     * Every field, including bold, appears in the output.
     */
    @Override
    public String defaultFormatted() {
        return "TimePicker(" +
                "id=" + this.id
                + ",entrySeq=" + this.entrySeq
                + ",text=" + this.text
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
