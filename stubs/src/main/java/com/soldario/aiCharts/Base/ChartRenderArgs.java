// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartRenderArgs.
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a chart type gets to draw one series: the canvas, the series, its axes and plot box, and
 * the mapping from values to pixels. With hit testing on (m), the type reports the shapes it draws.
 */
public class ChartRenderArgs {
    /**
     * Share of an x unit that the slots of the column-like series fill together.
     */
    private static final double SLOT_SPAN = 0.8d;

    public final Canvas canvas;
    /**
     * Pixels per dp.
     */
    public final float density;
    /**
     * The series drawn.
     */
    public final ChartSeries b;
    /**
     * The horizontal axis (the argument axis unless the type is horizontal).
     */
    public final ChartAxis c;
    /**
     * The argument (x) axis.
     */
    public final ChartAxis e;
    /**
     * The value (y) axis.
     */
    public final ChartAxis f;
    /**
     * The plot box.
     */
    public final Rect g;
    /**
     * Hit testing: report drawn shapes through the a(Path|RectF, ...) methods.
     */
    public final boolean m;

    private final Chart chart;
    private final ChartArea area;
    private final ChartTransform transform;

    ChartRenderArgs(final Chart chart, final Canvas canvas, final ChartSeries series, final ChartArea area) {
        this.chart = chart;
        this.canvas = canvas;
        this.density = chart.density;
        this.area = area;
        this.b = series;
        final boolean swapped = series.C().e();
        this.e = area.b();
        this.f = area.c();
        this.c = swapped ? area.c() : area.b();
        this.g = area.plot;
        this.m = chart.hitTest;
        this.transform = new ChartTransform(area.plot, e.a(), f.a(), swapped);
    }

    /**
     * The slot of the series around each x value (see the static a).
     */
    public DoubleRange c() {
        return a(b, b.C(), area);
    }

    public void a(final double x, final double y, final PointF out) {
        transform.a(x, y, out);
    }

    public PointF a(final double x, final double y) {
        final PointF out = new PointF();
        transform.a(x, y, out);
        return out;
    }

    /**
     * The box from (x0, y0) to (x1, y1) in pixels.
     */
    public void a(final double x0, final double y0, final double x1, final double y1, final RectF out) {
        final PointF p0 = a(x0, y0);
        final PointF p1 = a(x1, y1);
        out.set(Math.min(p0.x, p1.x), Math.min(p0.y, p1.y), Math.max(p0.x, p1.x), Math.max(p0.y, p1.y));
    }

    /**
     * The stacked value of the point: where its part of the stack starts (start true) or ends. A
     * series that does not stack starts at the base value and ends at its value.
     */
    public double a(final ChartPoint point, final int dataPoint, final boolean start) {
        if (b.C().b()) {
            return stacked(b, point, dataPoint, start);
        }
        return start ? f.h() : point.a(dataPoint);
    }

    /**
     * Reports the shape drawn for a point.
     */
    public void a(final Path path, final Rect clip, final ChartPoint point) {
        final PointF anchor = new PointF();
        b.C().a(this, point, b.B().b, anchor);
        chart.hit(path, clip, point, anchor);
    }

    /**
     * Reports the shape drawn for a whole series.
     */
    public void a(final Path path, final Rect clip, final ChartSeries series) {
        chart.hit(path, clip, series, null);
    }

    public void a(final RectF box, final ChartPoint point) {
        chart.hit(box, point);
    }

    /**
     * The slot of a series around each x value, in x units: the column-like series of an area
     * (those whose type says a()) share 0.8 of the smallest x step side by side, the series of one
     * stack group sharing one slot. Other types get an empty range at 0.
     */
    public static DoubleRange a(final ChartSeries series, final ChartType type, final ChartArea area) {
        if (!type.a()) {
            return new DoubleRange(0d, 0d);
        }
        final List<ChartSeries> all = area == null ? new ArrayList<ChartSeries>() : area.chart.seriesOf(area);
        if (!all.contains(series)) {
            all.add(series);
        }
        final Map<Object, Integer> slots = new LinkedHashMap<Object, Integer>();
        for (final ChartSeries each : all) {
            if (each.C().a()) {
                final Object key = slotKey(each);
                if (!slots.containsKey(key)) {
                    slots.put(key, slots.size());
                }
            }
        }
        final double unit = unit(all);
        final double width = SLOT_SPAN * unit / slots.size();
        final double start = -SLOT_SPAN * unit / 2d + slots.get(slotKey(series)) * width;
        return new DoubleRange(start, start + width);
    }

    private static Object slotKey(final ChartSeries series) {
        if (series.C().b()) {
            return series.C().getClass().getName() + "/" + series.a(ChartType.a);
        }
        return series;
    }

    /**
     * The smallest step between the x values of a series, or 1.
     */
    static double unit(final List<ChartSeries> series) {
        double unit = Double.MAX_VALUE;
        for (final ChartSeries each : series) {
            final List<ChartPoint> points = each.D();
            for (int k = 1; k < points.size(); k++) {
                final double step = points.get(k).a() - points.get(k - 1).a();
                if (step > 0d) {
                    unit = Math.min(unit, step);
                }
            }
        }
        return unit == Double.MAX_VALUE ? 1d : unit;
    }

    /**
     * The series the given one stacks with, in chart order: same area, same type class, same stack
     * group.
     */
    private static List<ChartSeries> stack(final ChartSeries series) {
        final List<ChartSeries> stack = new ArrayList<ChartSeries>();
        final Chart chart = series.chart;
        final ChartArea area = chart == null ? null : chart.areaOf(series);
        if (area == null) {
            stack.add(series);
            return stack;
        }
        final Object key = slotKey(series);
        for (final ChartSeries each : chart.seriesOf(area)) {
            if (slotKey(each).equals(key)) {
                stack.add(each);
            }
        }
        return stack;
    }

    /**
     * Start (start true) or end of the point's part of its stack at its x: the sum of the series
     * before it, plus its own value for the end; in percent of the stack's total for 100% types.
     */
    static double stacked(final ChartSeries series, final ChartPoint point, final int dataPoint, final boolean start) {
        double before = 0d;
        double total = 0d;
        boolean reached = false;
        for (final ChartSeries each : stack(series)) {
            final ChartPoint other = each == series ? point : each.find(point.a());
            final double value = other == null ? 0d : other.a(dataPoint);
            if (each == series) {
                reached = true;
            } else if (!reached) {
                before += value;
            }
            total += Math.abs(value);
        }
        double result = start ? before : before + point.a(dataPoint);
        if (series.C().c()) {
            result = total == 0d ? 0d : result * 100d / total;
        }
        return result;
    }
}
