// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartPointAttributes.
package com.soldario.aiCharts.Base;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * What series and points share: a colour, a marker drawable and custom attributes. A point reads
 * what it does not set from its series; legend markers are drawn from these.
 */
public abstract class ChartPointAttributes {
    private Integer color;
    private Drawable marker;
    private final Map<ChartCustomAttribute<?>, Object> attributes = new HashMap<ChartCustomAttribute<?>, Object>();

    /**
     * Sets the colour; null gives the inherited or palette colour back.
     */
    public void a(final Integer color) {
        this.color = color;
        changed();
    }

    /**
     * Sets the drawable shown at the point (line markers, legend dots).
     */
    public void b(final Drawable marker) {
        this.marker = marker;
        changed();
    }

    @SuppressWarnings("unchecked")
    public <T> T a(final ChartCustomAttribute<T> attribute) {
        if (attributes.containsKey(attribute)) {
            return (T) attributes.get(attribute);
        }
        final ChartPointAttributes parent = parent();
        return parent == null ? attribute.defaultValue : parent.a(attribute);
    }

    public <T> void a(final ChartCustomAttribute<T> attribute, final T value) {
        attributes.put(attribute, value);
        changed();
    }

    /**
     * The colour drawn: the own colour, else the inherited one.
     */
    public int color() {
        return color != null ? color : inheritedColor();
    }

    /**
     * The marker drawable, or the parent's, or null.
     */
    public Drawable marker() {
        final ChartPointAttributes parent = parent();
        return marker != null ? marker : (parent == null ? null : parent.marker());
    }

    abstract int inheritedColor();

    abstract ChartPointAttributes parent();

    abstract void changed();
}
