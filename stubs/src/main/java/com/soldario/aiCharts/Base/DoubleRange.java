// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.DoubleRange.
package com.soldario.aiCharts.Base;

/**
 * A range of values from a to b.
 */
public class DoubleRange {
    public double a;
    public double b;

    public DoubleRange(final double a, final double b) {
        this.a = a;
        this.b = b;
    }

    /**
     * The middle of the range.
     */
    public double a() {
        return (a + b) * 0.5d;
    }
}
