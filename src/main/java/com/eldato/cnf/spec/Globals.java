package com.eldato.cnf.spec;

/**
 * Element names shared by the spec readers. Each name equals the XML element, and for the
 * elements with a spec class, that class's simple name.
 */
public final class Globals {

    private Globals() {
    }

    public static final String SPEC_PACKAGE_NAME = "com.eldato.cnf.spec";

    public static final String FORM = "Form";
    public static final String LAYOUT = "Layout";
    public static final String BINDING = "Binding";
    public static final String PADDING = "Padding";
    public static final String BACKGROUND_COLOR = "BackgroundColor";
    public static final String TEXT_ALIGNMENT = "TextAlignment";
    public static final String CHECKED_COLOR = "CheckedColor";
    public static final String UNCHECKED_COLOR = "UncheckedColor";
    public static final String LINE_COLOR = "LineColor";
    public static final String ASPECT_MODE = "AspectMode";
    public static final String RESIZE_MODE = "ResizeMode";
    public static final String CAPTURE_BOUNDS = "CaptureBounds";
    public static final String SETTINGS = "Settings";
    public static final String FILL_PARENT = "FillParent";
    public static final String ORIGIN = "Origin";
    public static final String SIZE = "Size";
    /**
     * Prefixes: repeated siblings are stored as "Width-3", "Height-4" ...
     */
    public static final String WIDTH = "Width";
    public static final String HEIGHT = "Height";

    public static final Color defaultCheckedColor = Color.LightGreen;
}
