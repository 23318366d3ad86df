// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartPoint.
package com.soldario.aiCharts.Base;

import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * One point of a series: an x value, its y values (y, then bubble size), labels, a tag and colours.
 */
public class ChartPoint extends ChartPointAttributes {
    private final double x;
    private final double[] values;
    private Object tag;
    private String axisLabel;
    private String label;
    private Integer backColor;
    ChartSeries series;

    public ChartPoint(final double x, final double y) {
        this.x = x;
        this.values = new double[]{y};
    }

    public ChartPoint(final double x, final double y, final double size) {
        this.x = x;
        this.values = new double[]{y, size};
    }

    /**
     * The x value.
     */
    public double a() {
        return x;
    }

    /**
     * The y value at index; 0 where the point holds none.
     */
    public double a(final int index) {
        return index < values.length ? values[index] : 0d;
    }

    /**
     * Sets the tag, an object of the caller's.
     */
    public void a(final Object tag) {
        this.tag = tag;
    }

    public Object h() {
        return tag;
    }

    /**
     * Sets the text the x axis shows at this point (see ChartAxis.c).
     */
    public void a(final String axisLabel) {
        this.axisLabel = axisLabel;
        changed();
    }

    String axisLabel() {
        return axisLabel;
    }

    /**
     * Sets the point's label (data label, legend text of pie slices).
     */
    public void c(final String label) {
        this.label = label;
        changed();
    }

    public String w() {
        return label;
    }

    /**
     * Sets the highlight colour: the shape is filled with it and outlined in the point's colour;
     * null clears it.
     */
    public void b(final Integer backColor) {
        this.backColor = backColor;
        changed();
    }

    public Integer backColor() {
        return backColor;
    }

    /**
     * The series that holds the point.
     */
    public ChartSeries c() {
        return series;
    }

    @Override
    int inheritedColor() {
        if (series == null) {
            return 0xFF000000;
        }
        // Polar types (pie, rose) give each point its own palette colour.
        if (series.C().g() == CoordinateSystem.Polar) {
            return series.palette().a(series.D().indexOf(this));
        }
        return series.color();
    }

    @Override
    ChartPointAttributes parent() {
        return series;
    }

    @Override
    void changed() {
        if (series != null) {
            series.changed();
        }
    }
}
