// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartLineType.
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

import java.util.List;

/**
 * {@link ChartLineType} joins the points of a series with straight lines and shows their marker
 * drawables.
 */
public class ChartLineType extends ChartType {
    /**
     * When the line breaks between two points: None never, Auto where the x gap is above the
     * threshold (i), Manual after each point whose break flag (j) is set.
     */
    public enum BreakMode {
        None, Auto, Manual
    }

    public static final ChartCustomAttribute<BreakMode> h = ChartCustomAttribute.a("line-break-mode",
            ChartLineType.class, BreakMode.class, BreakMode.None);
    /**
     * The x gap above which an Auto line breaks.
     */
    public static final ChartCustomAttribute<Double> i = ChartCustomAttribute.a("line-break-threshold",
            ChartLineType.class, Double.class, Double.POSITIVE_INFINITY);
    /**
     * Set on a point: a Manual line breaks after it.
     */
    public static final ChartCustomAttribute<Boolean> j = ChartCustomAttribute.a("line-break",
            ChartLineType.class, Boolean.class, false);
    /**
     * Radius in pixels of the circle around each point that a touch hits.
     */
    public static final ChartCustomAttribute<Integer> k = ChartCustomAttribute.a("line-marker-radius",
            ChartLineType.class, Integer.class, 8);

    private final a_2 l = new a_2();

    @Override
    protected void a(final Canvas canvas, final Rect drawBox, final ChartPointAttributes pt) {
        a(canvas, drawBox, pt, e, false);
    }

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final List<ChartPoint> points = series.D();

        if (0 < points.size()) {
            final int dataPoint = series.B().b;
            final int end = points.size() - 1;
            final double vm = args.e.a().e();
            final double vx = args.e.a().f();
            final BreakMode mode = series.a(h);
            final double threshold = series.a(i);
            final int radius = series.a(k);
            // one neighbour more on each side, so the line runs to the plot's edges
            final int first = Math.max(a(points, vm, vx, 0, end) - 1, 0);
            final int last = Math.min(b(points, vm, vx, first, end) + 1, end);
            final Path marker = new Path();
            final PointF from = new PointF();
            final PointF to = new PointF();

            l.a(args);
            ChartPoint point = points.get(first);
            args.a(point.a(), point.a(dataPoint), from);
            for (int n = first + 1; n <= last; n++) {
                final ChartPoint next = points.get(n);
                args.a(next.a(), next.a(dataPoint), to);
                final boolean broken = (mode == BreakMode.Auto && next.a() - point.a() > threshold)
                        || (mode == BreakMode.Manual && point.a(j));
                if (!broken) {
                    l.a(from, to, point);
                }
                from.set(to);
                point = next;
            }
            for (int n = first; n <= last; n++) {
                final ChartPoint each = points.get(n);
                args.a(each.a(), each.a(dataPoint), to);
                l.d(to, each);
                if (args.m) {
                    marker.reset();
                    marker.addCircle(to.x, to.y, radius, Path.Direction.CW);
                    marker.close();
                    args.a(marker, args.g, each);
                }
            }
            l.a();
        }
    }
}
