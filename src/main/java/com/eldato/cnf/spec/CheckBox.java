/*
 * An immutable description of a check box that may belong to a radio group and takes part in entry
 * order through EntryCapable. make reads each setting by name from the property list with a
 * default. It then passes them to the constructor, which keeps the check box fields and hands
 * padding, binding, layout and background colour to Component. defaultFormatted lists most
 * settings for display.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class CheckBox extends Component implements EntryCapable {

    public final int entrySeq;
    public final Color checkedColor;
    public final Color uncheckedColor;
    public final Color lineColor;
    public final double lineWidth;
    public final String radioGroup;

    public CheckBox(String id, int entrySeq, Color checkedColor, Color uncheckedColor, Color lineColor, double lineWidth, String radioGroup,
                    Edges padding, Binding binding, Layout layout, Color backgroundColor) {
        super(id, padding, binding, layout, backgroundColor);
        this.entrySeq = entrySeq;
        this.checkedColor = checkedColor;
        this.uncheckedColor = uncheckedColor;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.radioGroup = radioGroup;
    }

    public static CheckBox make(Vector<Assoc<String, Object>> props) {
        String id = ImportTools.getId(props);
        // -1 stands for a missing EntrySeq property, and entrySeq() returns the stored value
        // unchanged.
        int entrySeq = ImportTools.getInteger("EntrySeq", props, -1);
        // A missing checked colour falls back to Globals.defaultCheckedColor, while a missing
        // unchecked colour stays null.
        Color checkedColor = ImportTools.getColor(Globals.CHECKED_COLOR, props, Globals.defaultCheckedColor);
        Color uncheckedColor = ImportTools.getColor(Globals.UNCHECKED_COLOR, props, null);
        // The line colour is always black, and no property is read for it.
        Color lineColor =  Color.Black;
        // LineWidth becomes 0.0 when absent, and RadioGroup below stays null.
        double lineWidth = ImportTools.getDouble("LineWidth", props, 0.0);
        String radioGroup = ImportTools.getString("RadioGroup", props, null);
        Edges padding = ImportTools.getEdges(Globals.PADDING, props, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, props, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, props, null);
        // Without a BackgroundColor property, the Component background colour is null.
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, props, null);

        return new CheckBox(id, entrySeq, checkedColor, uncheckedColor, lineColor, lineWidth, radioGroup, padding, binding, layout, backgroundColor);
    }

    @Override
    public int entrySeq() {
        return entrySeq;
    }

    @Override
    public String defaultFormatted(){
        // uncheckedColor is left out of this text, although it is passed to the constructor.
        return "CheckBox(" +
                "id=" + id + "," +
                "entrySeq=" + entrySeq + "," +
                "checkedColor=" + checkedColor + "," +
                "lineColor=" + lineColor + "," +
                "lineWidth=" + lineWidth + "," +
                "padding=" + padding + "," +
                "radioGroup=" + radioGroup + "," +
                "binding=" + binding + "," +
                "layout=" + layout + "," +
                "backgroundColor=" + backgroundColor + "," +
                ")";

    }
}
