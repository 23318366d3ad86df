/*
 * Describes an image component: a source URL, aspect and resize modes, cap insets, flags for
 * picking and annotation, and optional capture bounds. make reads each property from an imported
 * key/value list through ImportTools, using a fixed default for each absent key, and then passes
 * everything to the constructor. The constructor maps the text "null" for the URL to a real null.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class Image extends Component {

    /**
     * May be null, empty or a URL string; make supplies an empty string when no "URL" key exists.
     */
    public final String URLString;
    public final AspectMode aspectMode;
    public final ResizeMode resizeMode;
    public final Edges capInsets;
    public final boolean allowPicker;
    public final boolean allowPickOptions;
    public final boolean allowAnnotations;
    public final CaptureBounds captureBounds;

    /* --- Constructor(s) --- */

    public Image(
            String name,
            String URLString,
            AspectMode aspectMode,
            ResizeMode resizeMode,
            Edges capInsets,
            Edges padding,
            Binding binding,
            Layout layout,
            Color backgroundColor,
            boolean allowPicker,
            boolean allowPickOptions,
            boolean allowAnnotations,
            CaptureBounds captureBounds) {

        super(name, padding, binding, layout, backgroundColor);
        // A URL that arrived as the four-character text "null" is stored as a real null, so later
        // checks need only test for null.
        if (null != URLString && URLString.equals("null")) {
            this.URLString = null;
        } else {
            this.URLString = URLString;
        }
        this.aspectMode = aspectMode;
        this.resizeMode = resizeMode;
        this.capInsets = capInsets;
        this.allowPicker = allowPicker;
        this.allowPickOptions = allowPickOptions;
        this.allowAnnotations = allowAnnotations;
        this.captureBounds = captureBounds;
    }

    /* --- Public --- */

    public static Image make(Vector<Assoc<String, Object>> values) {
        String name = ImportTools.getId(values);
        // The default is an empty string, not null, so a missing URL stays distinct from an
        // explicit "null".
        String URLString = ImportTools.getString("URL", values, "");
        // The default modes are Fit and Stretch; each value may arrive as an enum name string or
        // as an enum constant.
        AspectMode aspectMode = ImportTools.getAspectMode(values, AspectMode.Fit);
        ResizeMode resizeMode = ImportTools.getResizeMode(values, ResizeMode.Stretch);
        // Cap insets use the same zero default as padding but are read from their own "CapInsets"
        // key.
        Edges capInsets = ImportTools.getEdges("CapInsets", values, Padding.ZERO);
        Edges padding = ImportTools.getEdges(Globals.PADDING, values, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, values, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, values, null);
        Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, values, null);
        // Each flag is true only for a case-insensitive "true" string.
        boolean allowPicker = ImportTools.getBoolean("AllowPicker", values, false);
        boolean allowPickOptions = ImportTools.getBoolean("AllowPickOptions", values, false);
        boolean allowAnnotations = ImportTools.getBoolean("AllowAnnotations", values, false);
        // Capture bounds stay null when the key is absent.
        CaptureBounds captureBounds = ImportTools.getCaptureBounds(Globals.CAPTURE_BOUNDS, values, (CaptureBounds)null);
        return new Image(
                name,
                URLString,
                aspectMode,
                resizeMode,
                capInsets,
                padding,
                binding,
                layout,
                backgroundColor,
                allowPicker,
                allowPickOptions,
                allowAnnotations,
                captureBounds);
    }

    @Override
    public String defaultFormatted() {
        // Text form for inspection; of the three picker and annotation flags it prints only
        // allowPicker.
        return "Image("
                +  "id="
                +  id
                +  ","
                +  "URLString="
                +  URLString
                +  ","
                +  "aspectMode="
                +  aspectMode
                +  ","
                +  "resizeMode="
                +  resizeMode
                +  ","
                +  "capInsets="
                +  capInsets
                +  ","
                +  "padding="
                + padding
                +  ","
                +  "binding="
                +  binding
                +  ","
                +  "layout="
                +  layout
                +  ","
                +  "backgroundColor="
                +  backgroundColor
                +  ","
                +  "allowPicker="
                +  allowPicker
                +  ","
                +  "captureBounds="
                +  captureBounds
                + ")";
    }
}
