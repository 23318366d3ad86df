// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartTransform.
package com.soldario.aiCharts.Base;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Maps values to view pixels inside a plot box: x along the argument axis, y along the value axis
 * (swapped for horizontal types).
 */
public class ChartTransform {
    private final Rect plot;
    private final ChartAxisScale xScale;
    private final ChartAxisScale yScale;
    private final boolean swapped;

    ChartTransform(final Rect plot, final ChartAxisScale xScale, final ChartAxisScale yScale, final boolean swapped) {
        this.plot = plot;
        this.xScale = xScale;
        this.yScale = yScale;
        this.swapped = swapped;
    }

    /**
     * The transform of the series' area as the chart lays it out now.
     */
    public static ChartTransform a(final ChartSeries series) {
        final Chart chart = series.chart;
        final ChartArea area = chart == null ? null : chart.areaOf(series);
        if (area == null) {
            return new ChartTransform(new Rect(), new ChartAxisScale(null), new ChartAxisScale(null), false);
        }
        chart.layout();
        return new ChartTransform(area.plot, area.b().a(), area.c().a(), series.C().e());
    }

    public void a(final double x, final double y, final PointF out) {
        final float nx = (float) xScale.c(x);
        final float ny = (float) yScale.c(y);
        if (swapped) {
            out.x = plot.left + ny * plot.width();
            out.y = plot.bottom - nx * plot.height();
        } else {
            out.x = plot.left + nx * plot.width();
            out.y = plot.bottom - ny * plot.height();
        }
    }
}
