/*
 * Holds an image button's spec. make reads the image URL, the read-mode flag and the common
 * component fields from parsed element entries, and defaultFormatted prints them.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * An image button. Its binding names the action it runs, as "eldato:action:name:X".
 */
public class Button extends Component {

    /**
     * Read from the URL element; null means no image.
     */
    public final String URLString;
    /**
     * Read from the EnabledInReadMode element.
     */
    public final boolean enabledInReadMode;

    public Button(String id, String URLString, boolean enabledInReadMode, Edges padding, Binding binding, Layout layout,
                  Color backgroundColor) {
        super(id, padding, binding, layout, backgroundColor);
        this.URLString = URLString;
        this.enabledInReadMode = enabledInReadMode;
    }

    /**
     * An absent URL gives null, so the button shows no image. enabledInReadMode defaults to false.
     */
    public static Button make(Vector<Assoc<String, Object>> values) {
        String id = ImportTools.getId(values);
        String URLString = ImportTools.getString("URL", values, null);
        boolean enabledInReadMode = ImportTools.getBoolean("EnabledInReadMode", values, false);
        // Padding falls back to Padding.ZERO. Binding, layout and background fall back to null, so
        // unlike Cell and Page a Button gets no default Layout.
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        return new Button(id, URLString, enabledInReadMode, padding, binding, layout, backgroundColor);
    }

    @Override
    public String defaultFormatted() {
        // Prints the button's own fields before the inherited ones; a missing URL prints as
        // "URLString=null".
        return "Button("
                + "id=" + id
                + ",URLString=" + URLString
                + ",enabledInReadMode=" + enabledInReadMode
                + ",padding=" + padding
                + ",binding=" + binding
                + ",layout=" + layout
                + ",backgroundColor=" + backgroundColor
                + ")";
    }
}
