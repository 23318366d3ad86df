// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartAxisScale.
package com.soldario.aiCharts.Base;

/**
 * The range of an axis. The actual range is the data range (worked out at each layout) unless a
 * minimum or maximum is set; the visible range is a zoom window inside it, or all of it.
 */
public class ChartAxisScale {
    private final Chart chart;
    private Double minimum;
    private Double maximum;
    private Double zoomMin;
    private Double zoomMax;
    private double dataMin = 0d;
    private double dataMax = 1d;

    ChartAxisScale(final Chart chart) {
        this.chart = chart;
    }

    /**
     * Sets the minimum; null takes it from the data.
     */
    public void a(final Double minimum) {
        this.minimum = minimum;
        changed();
    }

    /**
     * Sets the maximum; null takes it from the data.
     */
    public void b(final Double maximum) {
        this.maximum = maximum;
        changed();
    }

    /**
     * Position of value in the visible range: 0 at its start, 1 at its end.
     */
    public double c(final double value) {
        final double span = f() - e();
        return span == 0d ? 0.5d : (value - e()) / span;
    }

    /**
     * Length of the actual range.
     */
    public double d() {
        return actualMax() - actualMin();
    }

    /**
     * Start of the visible range.
     */
    public double e() {
        return zoomMin == null ? actualMin() : Math.max(zoomMin, actualMin());
    }

    /**
     * End of the visible range.
     */
    public double f() {
        return zoomMax == null ? actualMax() : Math.min(zoomMax, actualMax());
    }

    /**
     * Length of the visible range.
     */
    public double g() {
        return f() - e();
    }

    /**
     * Start of the zoom window, null when not zoomed.
     */
    public Double k() {
        return zoomMin;
    }

    /**
     * End of the zoom window, null when not zoomed.
     */
    public Double l() {
        return zoomMax;
    }

    /**
     * Zooms to the range from min to max.
     */
    public void a(final double min, final double max) {
        zoomMin = Math.min(min, max);
        zoomMax = Math.max(min, max);
        changed();
    }

    /**
     * Zooms around the middle of the visible range: a factor below 1 zooms in, above 1 out. A
     * window that reaches the whole actual range ends the zoom.
     */
    public void b(final double factor) {
        final double middle = (e() + f()) * 0.5d;
        final double half = g() * 0.5d * factor;
        if (half <= 0d || (middle - half <= actualMin() && middle + half >= actualMax())) {
            zoomMin = null;
            zoomMax = null;
        } else {
            window(middle - half, middle + half);
        }
        changed();
    }

    /**
     * Moves the zoom window by delta, staying inside the actual range.
     */
    void pan(final double delta) {
        if (zoomMin != null && zoomMax != null) {
            window(e() + delta, f() + delta);
            changed();
        }
    }

    private void window(double min, double max) {
        final double span = max - min;
        if (min < actualMin()) {
            min = actualMin();
            max = min + span;
        } else if (max > actualMax()) {
            max = actualMax();
            min = max - span;
        }
        zoomMin = Math.max(min, actualMin());
        zoomMax = Math.min(max, actualMax());
    }

    double actualMin() {
        return minimum != null ? minimum : dataMin;
    }

    double actualMax() {
        final double max = maximum != null ? maximum : dataMax;
        return max > actualMin() ? max : actualMin() + Math.max(dataMax - dataMin, 1d);
    }

    void data(final double min, final double max) {
        dataMin = min;
        dataMax = max;
    }

    private void changed() {
        if (chart != null) {
            chart.changed();
        }
    }
}
