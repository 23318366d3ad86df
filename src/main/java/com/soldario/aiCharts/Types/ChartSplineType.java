/*
 * Draws a series as a smooth curve through its screen points. The render method finds the visible
 * index range with a and b from the axis minimum and maximum, and widens it by one point on each
 * side. It maps each point in that range to pixels in a flat x,y array and optionally emits circle
 * markers of radius j. The static a(float[]) turns the array into a cubic Bezier path, which is
 * painted through i between its a(args) and a() calls.
 */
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
 * {@link ChartSplineType} used to group different chart series in one chart and to compare trends and the interactions between different
 * groups. The cubic spline interpolation used for the resulting curve. In this case the curve built on input values and coordinates of the
 * spline function at points between given values are interpolated.
 */
public class ChartSplineType extends ChartType {
    public static final ChartCustomAttribute<Integer> j = ChartLineType.k;

    protected a_2 i = new a_2();

    /**
     * Joins consecutive points of coord (x0,y0,x1,y1,...) with cubic segments using Catmull-Rom
     * style control points: P(k-1) + (P(k) - P(k-2))/6 and P(k) - (P(k+1) - P(k-1))/6, with
     * neighbours clamped at the ends. For x values 0, 10, 20 the first segment's control x values
     * are 1.67 and 6.67. An empty array fails on coord[0], and a single point gives only a moveTo.
     */
    protected static Path a(final float[] coord) {
        final int numpoints = coord.length / 2;
        final Path out = new Path();
        out.moveTo(coord[0], coord[1]);

        for (int k = 1, last = numpoints - 1; k <= last; k++) {
            final int first = (k - 1) * 2;
            final int current = k * 2;
            final int prev = k == 1 ? first : (k - 2) * 2;
            final int next = k == last ? current : (k + 1) * 2;

            final float bx = (6 * coord[first]) + (coord[current] - coord[prev]);
            final float by = (6 * coord[first + 1]) + (coord[current + 1] - coord[prev + 1]);

            final float cx = (6 * coord[current]) - (coord[next] - coord[first]);
            final float cy = (6 * coord[current + 1]) - (coord[next + 1] - coord[first + 1]);

            final float x1 = bx * 0.16666666666666666f;
            final float y1 = by * 0.16666666666666666f;

            final float x2 = cx * 0.16666666666666666f;
            final float y2 = cy * 0.16666666666666666f;

            out.cubicTo(x1, y1, x2, y2, coord[current], coord[current + 1]);
        }

        return out;
    }

    @Override
    protected void a(final Canvas canvas, final Rect drawBox, final ChartPointAttributes pt) {
        a(canvas, drawBox, pt, e, false);
    }

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final int dataPoint = series.B().b;
        final List<ChartPoint> points = series.D();

        if (0 < points.size()) {
            final int radius = series.a(j);
            final Path marker = new Path();
            final int last = points.size() - 1;
            final double vm = args.e.a().e();
            final double vx = args.e.a().f();

            final int first = a(points, vm, vx, 0, last);
            final int lastf = b(points, vm, vx, first, last);

            // One extra point beyond each edge of the visible window keeps the curve's shape
            // continuous where it leaves the plot; the clamps keep the indices within 0..size-1.
            final int startAt = Math.max(first - 1, 0);
            final int endAt = Math.min(lastf + 1, points.size() - 1);
            final PointF xy = new PointF();
            // Two floats per point, for startAt through endAt inclusive.
            final float[] coord = new float[((endAt - startAt) + 1) * 2];

            int index = 0;
            for (int k = startAt; k <= endAt; k++) {
                // main curve
                final ChartPoint pt0 = points.get(k);
                args.a(pt0.a(), pt0.a(dataPoint), xy);
                coord[index++] = xy.x;
                coord[index++] = xy.y;

                // markers
                if (args.m) {
                    // The marker path is shared by all points, so it is cleared before each new
                    // circle is added and handed on.
                    marker.reset();
                    marker.addCircle(xy.x, xy.y, radius, Path.Direction.CW);
                    marker.close();
                    args.a(marker, args.g, pt0);
                }
            }

            i.a(args);
            i.a(a(coord), series);
            i.a();
        }
    }
}
