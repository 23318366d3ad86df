// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartPieType.
package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.util.List;

/**
 * {@link ChartPieType} draws the values of a series as slices of a circle, starting at the top and
 * running clockwise.
 */
public class ChartPieType extends ChartType {
    /**
     * How far, in pixels, a slice is pulled out of the pie.
     */
    public static final ChartCustomAttribute<Integer> i = ChartCustomAttribute.a("pie-explode", ChartPieType.class,
            Integer.class, 0);

    /**
     * Share of the half side of the plot the radius takes, leaving room for pulled-out slices.
     */
    private static final float RADIUS = 0.85f;

    private final a_2 h = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final List<ChartPoint> points = args.b.D();
        final int dataPoint = args.b.B().b;
        final double total = total(points, dataPoint);

        if (total > 0d) {
            final float radius = radius(args);
            final Path path = new Path();
            final RectF oval = new RectF();
            final PointF center = new PointF();
            float start = -90f;

            h.a(args);
            for (final ChartPoint point : points) {
                final float sweep = (float) (Math.abs(point.a(dataPoint)) / total * 360d);
                center(args, point, start + sweep / 2f, center);
                oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
                path.reset();
                if (sweep >= 360f) {
                    path.addOval(oval, Path.Direction.CW);
                } else {
                    path.moveTo(center.x, center.y);
                    path.arcTo(oval, start, sweep, false);
                    path.close();
                }
                if (args.m) {
                    args.a(path, args.g, point);
                }
                h.e(path, point);
                start += sweep;
            }
            h.a();
        }
    }

    /**
     * Labels sit in the middle of their slice.
     */
    @Override
    protected void a(final ChartRenderArgs args, final ChartPoint value, final int dataPoint, final PointF out) {
        final List<ChartPoint> points = args.b.D();
        final double total = total(points, dataPoint);
        double before = 0d;
        for (final ChartPoint point : points) {
            if (point == value) {
                break;
            }
            before += Math.abs(point.a(dataPoint));
        }
        final double sweep = total > 0d ? Math.abs(value.a(dataPoint)) / total * 360d : 0d;
        final double middle = -90d + (total > 0d ? before / total * 360d : 0d) + sweep / 2d;
        center(args, value, (float) middle, out);
        final double angle = Math.toRadians(middle);
        out.x += (float) (Math.cos(angle) * radius(args) * 0.6d);
        out.y += (float) (Math.sin(angle) * radius(args) * 0.6d);
    }

    private static double total(final List<ChartPoint> points, final int dataPoint) {
        double total = 0d;
        for (final ChartPoint point : points) {
            total += Math.abs(point.a(dataPoint));
        }
        return total;
    }

    private static float radius(final ChartRenderArgs args) {
        return Math.min(args.g.width(), args.g.height()) / 2f * RADIUS;
    }

    /**
     * The centre of a slice: the plot's centre, moved out along the slice's middle by its explode
     * distance.
     */
    private static void center(final ChartRenderArgs args, final ChartPoint point, final float middle,
            final PointF out) {
        final double angle = Math.toRadians(middle);
        final int explode = point.a(i);
        out.set((float) (args.g.exactCenterX() + Math.cos(angle) * explode),
                (float) (args.g.exactCenterY() + Math.sin(angle) * explode));
    }

    @Override
    public CoordinateSystem g() {
        return CoordinateSystem.Polar;
    }
}
