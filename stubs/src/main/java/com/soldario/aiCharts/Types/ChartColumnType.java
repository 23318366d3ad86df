// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartColumnType.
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
 * {@link ChartColumnType} draws a column from the base value to each value; the columns of several
 * series stand side by side.
 */
public class ChartColumnType extends ChartType {
    /**
     * Where the data label of a column sits.
     */
    public static final ChartCustomAttribute<Alignment> h = ChartCustomAttribute.a("column-label-alignment",
            ChartColumnType.class, Alignment.class, Alignment.Far);

    private final a_2 i = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final DoubleRange range = args.c();
        final int dataPoint = series.B().b;
        final List<ChartPoint> points = series.D();
        final int end = points.size() - 1;
        final double vm = args.e.a().e();
        final double vx = args.e.a().f();
        final int first = a(points, vm, vx, 0, end);
        final int last = b(points, vm, vx, first, end);
        final double base = args.f.h();
        final RectF box = new RectF();

        i.a(args);
        for (int k = first; k <= last; k++) {
            final ChartPoint point = points.get(k);
            args.a(point.a() + range.a, base, point.a() + range.b, point.a(dataPoint), box);
            if (args.m) {
                args.a(box, point);
            }
            i.a(box, point);
        }
        i.a();
    }

    @Override
    protected void a(final ChartRenderArgs args, final ChartPoint value, final int dataPoint, final PointF out) {
        final double base = args.f.h();
        final double pos;
        switch (value.a(h)) {
            case Near:
                pos = base;
                break;
            case Center:
                pos = (base + value.a(dataPoint)) * 0.5d;
                break;
            default:
                pos = value.a(dataPoint);
                break;
        }
        args.a(value.a() + args.c().a(), pos, out);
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
