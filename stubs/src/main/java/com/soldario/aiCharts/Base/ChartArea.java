// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartArea.
package com.soldario.aiCharts.Base;

import android.graphics.Rect;

/**
 * A named part of the chart with an x axis, a y axis and a plot box; series name the area they are
 * drawn in.
 */
public class ChartArea {
    final Chart chart;
    private final String name;
    private final ChartAxis xAxis;
    private final ChartAxis yAxis;
    final Rect bounds = new Rect();
    final Rect plot = new Rect();

    ChartArea(final Chart chart, final String name) {
        this.chart = chart;
        this.name = name;
        this.xAxis = new ChartAxis(this);
        this.yAxis = new ChartAxis(this);
    }

    public String a() {
        return name;
    }

    /**
     * The x (argument) axis.
     */
    public ChartAxis b() {
        return xAxis;
    }

    /**
     * The y (value) axis.
     */
    public ChartAxis c() {
        return yAxis;
    }

    /**
     * The plot box, in view pixels, as of the last layout.
     */
    public Rect d() {
        return plot;
    }
}
