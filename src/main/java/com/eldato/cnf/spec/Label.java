/*
 * Describes a static text component with a line count, bold, italic and underline flags, alignment
 * and text color. make reads each property from an imported key/value list through ImportTools,
 * with a default for every absent key, and passes the values to the constructor, whose padding
 * argument becomes the superclass edges.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class Label extends Component {

    public final String text;
    public final int numberOfLines;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;
    public final TextAlignment textAlignment;
    public final Color textColor;

    /* --- Constructor(s) --- */

    public Label(String name, String text, int numberOfLines, boolean bold, boolean italic, boolean underline, TextAlignment textAlignment, Color textColor, Edges padding, Binding binding, Layout layout, Color backgroundColor) {
        super(name, padding, binding, layout, backgroundColor);
        this.text = text;
        this.numberOfLines = numberOfLines;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
    }

    /* --- Public --- */

    public static Label make(Vector<Assoc<String, Object>> values) {
        String name = ImportTools.getId(values);
        String text = ImportTools.getString("Text", values, "");
        // Defaults to one line; the value must be an integer string such as "3".
        int numberOfLines = ImportTools.getInteger("NumberOfLines", values, 1);
        // Each style flag is true only for a case-insensitive "true".
        boolean bold = ImportTools.getBoolean("Bold", values, false);
        boolean italic = ImportTools.getBoolean("Italic", values, false);
        boolean underline = ImportTools.getBoolean("Underline", values, false);
        // Unstyled text defaults to left-aligned and black.
        TextAlignment textAlignment = ImportTools.getTextAlignment(values, TextAlignment.Left);
        Color textColor = ImportTools.getColor("TextColor", values, Color.Black);
        // Padding defaults to zero edges; binding, layout and background color stay null when
        // absent.
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        return new Label(
                name,
                text,
                numberOfLines,
                bold,
                italic,
                underline,
                textAlignment,
                textColor,
                padding,
                binding,
                layout,
                backgroundColor);
    }

    @Override
    public String defaultFormatted() {
        // Text form for inspection; it prints bold but not italic or underline.
        return "Label("
                + "id="
                + id
                + ","
                + "text="
                + text
                + ","
                + "numberOfLines="
                + numberOfLines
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
