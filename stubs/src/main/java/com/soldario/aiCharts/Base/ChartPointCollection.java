// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartPointCollection.
package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a series, kept in x order (equal x values stay in the order added), which the
 * chart types rely on when they look for the visible points.
 */
public class ChartPointCollection {
    private final ChartSeries series;
    final List<ChartPoint> points = new ArrayList<ChartPoint>();

    ChartPointCollection(final ChartSeries series) {
        this.series = series;
    }

    /**
     * Adds a point to the series.
     */
    public void b(final ChartPoint point) {
        int at = points.size();
        while (at > 0 && points.get(at - 1).a() > point.a()) {
            at--;
        }
        points.add(at, point);
        point.series = series;
        series.changed();
    }

    /**
     * The first point at exactly x, or null.
     */
    ChartPoint find(final double x) {
        for (final ChartPoint point : points) {
            if (point.a() == x) {
                return point;
            }
        }
        return null;
    }
}
