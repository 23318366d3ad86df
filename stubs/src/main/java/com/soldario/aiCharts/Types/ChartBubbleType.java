// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartBubbleType.
package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartType;

import java.util.List;

/**
 * {@link ChartBubbleType} draws a circle at each point, sized by the point's second value between
 * the series' smallest and largest bubble radius; with both radii equal it is a scatter chart.
 */
public class ChartBubbleType extends ChartType {
    /**
     * Smallest bubble radius, in pixels.
     */
    public static final ChartCustomAttribute<Integer> h = ChartCustomAttribute.a("bubble-min-size",
            ChartBubbleType.class, Integer.class, 5);
    /**
     * Largest bubble radius, in pixels.
     */
    public static final ChartCustomAttribute<Integer> i = ChartCustomAttribute.a("bubble-max-size",
            ChartBubbleType.class, Integer.class, 30);

    private final a_2 j = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final List<ChartPoint> points = args.b.D();
        final int size = args.b.B().b + 1;
        final int minRadius = args.b.a(h);
        final int maxRadius = args.b.a(i);
        double smallest = Double.MAX_VALUE;
        double largest = -Double.MAX_VALUE;
        for (final ChartPoint point : points) {
            smallest = Math.min(smallest, point.a(size));
            largest = Math.max(largest, point.a(size));
        }
        final Path path = new Path();
        final PointF xy = new PointF();

        j.a(args);
        for (final ChartPoint point : points) {
            args.a(point.a(), point.a(args.b.B().b), xy);
            final double share = largest > smallest ? (point.a(size) - smallest) / (largest - smallest) : 0.5d;
            final float radius = (float) (minRadius + share * (maxRadius - minRadius));
            path.reset();
            path.addCircle(xy.x, xy.y, radius, Path.Direction.CW);
            if (args.m) {
                args.a(path, args.g, point);
            }
            j.e(path, point);
        }
        j.a();
    }
}
