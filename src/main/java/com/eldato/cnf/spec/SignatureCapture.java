/*
 * Describes a signature-capture component: the inherited component fields plus a line color and
 * capture bounds. make builds it from the key/value pairs of a spec, and defaultFormatted renders
 * every field.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 *
 * Used for capturing signatures
 *
 */
public class SignatureCapture extends Component {

    public final Color lineColor;
    public final CaptureBounds captureBounds;

    public SignatureCapture(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor,
                            Color lineColor, CaptureBounds captureBounds) {
        super(id, padding, binding, layout, backgroundColor);
        this.lineColor = lineColor;
        this.captureBounds = captureBounds;
    }

    @Override
    public String defaultFormatted() {
        return "SignatureCapture(id="
                + this.id
                + ",padding="
                + this.padding
                + ",binding="
                + this.binding
                + ",layout="
                + this.layout
                + ",backgroundColor="
                + this.backgroundColor
                + ",lineColor="
                + this.lineColor
                + ",captureBounds="
                + this.captureBounds
                + ")";
    }

    /**
     * SpecFactory can reach this by reflection, looking up a public method named make with one
     * Vector parameter and calling it without an instance; renaming it or changing the parameter
     * makes that lookup fail. Only padding gets a non-null fallback, Padding.ZERO; binding,
     * layout, both colors and the capture bounds fall back to null.
     */
    public static SignatureCapture make (Vector<Assoc<String, Object>> assocs) {
        final String id = ImportTools.getId(assocs);
        final Edges padding = ImportTools.getEdges(Globals.PADDING, assocs, Padding.ZERO);
        final Binding binding = ImportTools.getBinding( Globals.BINDING, assocs, null );
        final Layout layout = ImportTools.getLayout(Globals.LAYOUT, assocs, null);
        final Color backgroundColor = ImportTools.getColor(Globals.BACKGROUND_COLOR, assocs, null);
        final Color lineColor = ImportTools.getColor(Globals.LINE_COLOR, assocs, null);
        final CaptureBounds captureBounds = ImportTools.getCaptureBounds( Globals.CAPTURE_BOUNDS, assocs, null);

        return new SignatureCapture(id, padding, binding, layout, backgroundColor, lineColor, captureBounds);
    }

}
