/*
 * Describes a date-entry component with caption text, bold and alignment styling, text color and
 * an entry sequence number. It can be built directly or through make, which reads each property
 * from an imported key/value list through ImportTools and fills in a default for any absent key.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class DatePicker extends Component implements EntryCapable {

    /**
     * Read through entrySeq() for EntryCapable; make stores -1 when no "EntrySeq" key is present.
     */
    public final int entrySeq;
    public final boolean bold;
    public final String text;
    public final TextAlignment textAlignment;
    public final Color textColor;

    /* --- Constructor(s) --- */

    public DatePicker(
            String name,
            int entrySeq,
            String text,
            boolean bold,
            TextAlignment textAlignment,
            Color textColor,
            Edges padding,
            Binding binding,
            Layout layout,
            Color backgroundColor) {
        // The padding argument goes into the superclass edges slot.
        super(name, padding, binding, layout, backgroundColor);
        this.entrySeq = entrySeq;
        this.bold = bold;
        this.text = text;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
    }

    /* --- Public --- */

    public static DatePicker make(Vector<Assoc<String, Object>> values) {
        // When no "Id" key exists, getId generates a name such as "id-1" from the shared GenId
        // counter.
        String name = ImportTools.getId(values);
        // The Integer result is unboxed into int; the -1 default keeps it non-null, but a
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        int entrySeq = ImportTools.getInteger("EntrySeq", values, -1);
        // Only a case-insensitive "true" gives true; any other string, such as "yes", gives false.
        boolean bold = ImportTools.getBoolean("Bold", values, false);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        String text = ImportTools.getString("Text", values, "");
        TextAlignment textAlignment = ImportTools.getTextAlignment(values, TextAlignment.Left);
        Color textColor = ImportTools.getColor("TextColor", values, Color.Black);
        // Binding, layout and background color stay null when their keys are absent.
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        return new DatePicker(
                name,
                entrySeq,
                text,
                bold,
                textAlignment,
                textColor,
                padding,
                binding,
                layout,
                backgroundColor);
    }

    @Override
    public int entrySeq() {
        return entrySeq;
    }

    @Override
    public String defaultFormatted() {
        // The id, padding, binding, layout and backgroundColor values are inherited fields, and
        // any null field prints as "null".
        return "DatePicker("
                + "id="
                + id
                + ","
                + "entrySeq="
                + entrySeq
                + ","
                + "text="
                + text
                + ","
                + "bold="
                + bold
                + ","
                + "textAlignment="
                + textAlignment
                + ","
                + "textColor="
                + textColor
                + ","
                + "padding="
                + padding
                + ","
                + "binding="
                + binding
                + ","
                + "layout="
                + layout
                + ","
                + "backgroundColor="
                + backgroundColor
                + ")";
    }
}
