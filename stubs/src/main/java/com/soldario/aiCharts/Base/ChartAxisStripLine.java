// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartAxisStripLine.
package com.soldario.aiCharts.Base;

/**
 * A band across the plot, from a start value along its axis over a width in axis units.
 */
public class ChartAxisStripLine {
    int color = 0x40808080;
    double start;
    double width;

    public ChartAxisStripLine() {
    }

    public void a(final int color) {
        this.color = color;
    }

    public void a(final double start) {
        this.start = start;
    }

    public void b(final double width) {
        this.width = width;
    }
}
