/*
 * Draws a stacked column for each visible point of a series. The point's position, widened by the
 * slot range from args.c(), gives the column's horizontal extent, and two stacked values from
 * args.a give its vertical extent. args.a then converts these into the pixel RectF box. The same
 * box and the single helper j serve every point, with j.a(args) before the loop and j.a() after
 * it. The protected override places a point's anchor on its column according to the alignment
 * attribute i.
 */
package com.soldario.aiCharts.Types;

import android.graphics.PointF;
import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;
import com.soldario.aiCharts.Enums.Alignment;

import java.util.List;

/**
 * {@link ChartStackedColumnType} represents stacked chart column charts. They are typically used to compare the total amounts for different
 * months, quarters, or years, and do the same while illustrating the percentages each category contributes to that total amount.
 */
public class ChartStackedColumnType extends ChartType {
    public static final ChartCustomAttribute<String> h = ChartStackedColumnType.a;
    public static final ChartCustomAttribute<Alignment> i = ChartColumnType.h;

    private final a_2 j = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final DoubleRange range = args.c();

        final int dataPoint = series.B().b;
        final List<ChartPoint> points = args.b.D();
        final int end = points.size() - 1;

        final double vm = args.e.a().e();
        final double vx = args.e.a().f();

        // a and b narrow 0..end to the points inside the axis window [vm, vx]; unlike the spline
        // types, no neighbour outside the window is added.
        final int first = a(points, vm, vx, 0, end);
        final int last = b(points, vm, vx, first, end);

        final RectF box = new RectF();

        // one painter object for the entire series
        j.a(args);

        for (int k = first; k <= last; k++) {
            final ChartPoint point = points.get(k);

            final double current = point.a();
            final double lower = args.a(point, dataPoint, false);
            final double upper = args.a(point, dataPoint, true);

            // recalculate to pixels
            args.a(range.a + current, lower, current + range.b, upper, box);

            // markers
            if (args.m) {
                args.a(box, point);
            }
            j.a(box, point);
        }

        j.a();
    }

    /**
     * Near anchors at the stacked value with flag true, Far at the one with flag false, and Center
     * at their average, so bounds 10 and 30 give 20; any other alignment uses 0. The x position is
     * shifted by args.c().a() whenever a() is true, as it is in this class.
     */
    @Override
    protected void a(final ChartRenderArgs args, final ChartPoint value, final int dataPoint, final PointF out) {
        final double xos = value.a();
        final double pos;

        switch (value.a(i)) {
            case Near:
                pos = args.a(value, dataPoint, true);
                break;
            case Center:
                pos = (args.a(value, dataPoint, true) + args.a(value, dataPoint, false)) * 0.5d;
                break;
            case Far:
                pos = args.a(value, dataPoint, false);
                break;
            default:
                pos = 0;
                break;
        }

        args.a(a() ? (xos + args.c().a()) : xos, pos, out);
    }

    @Override
    public boolean b() {
        return true;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean d() {
        return true;
    }
}
