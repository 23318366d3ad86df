/*
 * Holds the root spec of a native form. make reads the common fields, the children and the
 * form-wide flags and settings from parsed element entries. As the root, a Form answers topForm
 * with itself. defaultFormatted prints the whole tree below it.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * The root of a native form. Its layout gives the page size in its units of measure; its
 * children are Pages, or the components of a single page.
 */
public class Form extends Container {

    /**
     * Read from HideControlFraming.
     */
    public final boolean hideControlFraming;
    /**
     * Read from HideSaveCancelButtons.
     */
    public final boolean hideSaveCancelButtons;
    /**
     * Null when the element has no Settings entry.
     */
    public final Settings settings;

    public Form(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor, Vector<Component> children,
                boolean hideControlFraming, boolean hideSaveCancelButtons, Settings settings) {
        super(id, padding, binding, layout, backgroundColor, children);
        this.hideControlFraming = hideControlFraming;
        this.hideSaveCancelButtons = hideSaveCancelButtons;
        this.settings = settings;
    }

    /**
     * The background defaults to white, because the form paints it; the flags default to false.
     */
    public static Form make(Vector<Assoc<String, Object>> values) {
        String id = ImportTools.getId(values);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        // Unlike Page and Cell, the layout defaults to null instead of a fresh Layout.
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, Color.White);
        // A missing Children element gives an empty vector, so a form with no pages has no
        // children.
        Vector<Component> children = ImportTools.getVector("Children", values, Vector.<Component>empty());
        boolean hideControlFraming = ImportTools.getBoolean("HideControlFraming", values, false);
        boolean hideSaveCancelButtons = ImportTools.getBoolean("HideSaveCancelButtons", values, false);
        // getSettings takes no element name; it looks the settings up by itself.
        Settings settings = ImportTools.getSettings(values, null);
        return new Form(id, padding, binding, layout, backgroundColor, children, hideControlFraming,
                hideSaveCancelButtons, settings);
    }

    /**
     * Ends any walk to the top at the form itself.
     */
    @Override
    public Form topForm() {
        return this;
    }

    @Override
    public String defaultFormatted() {
        // Prints the form's own flags and settings first, then the inherited fields, then every
        // child.
        return "Form("
                + "id=" + id
                + ",hideControlFraming=" + hideControlFraming
                + ",hideSaveCancelButtons=" + hideSaveCancelButtons
                + ",settings=" + settings
                + ",padding=" + padding
                + ",binding=" + binding
                + ",layout=" + layout
                + ",backgroundColor=" + backgroundColor
                + ",children=" + children
                + ")";
    }
}
