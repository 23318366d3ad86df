/*
 * Draws a series as a step line, one pair of segments at a time. For each pair of consecutive
 * visible points, it computes a corner xyh and passes the segments previous→corner and
 * corner→current to m, unless the break mode leaves that gap open. The break settings are
 * attributes shared with ChartLineType. None never breaks, and Auto breaks where the x gap exceeds
 * threshold j. Any other mode breaks after points whose k attribute is true. When args.m is set,
 * circle markers of radius l are emitted for each new point.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

import java.util.List;

/**
 * {@link ChartStepLineType} used to group different chart series in one chart and to compare trends and the interactions between different
 * groups. The step method allows to draw smoothed data using horizontal and vertical lines. In this case no additional data between
 * specified values build.
 */
public class ChartStepLineType extends ChartType {
    /**
     * When true, each step goes vertically first, then horizontally.
     */
    public static final ChartCustomAttribute<Boolean> h = ChartCustomAttribute.a("step_line-inverted",
            ChartStepLineType.class, Boolean.class, false);
    // shared with ChartLineType
    public static final ChartCustomAttribute<ChartLineType.BreakMode> i = ChartLineType.h;
    public static final ChartCustomAttribute<Double> j = ChartLineType.i;
    public static final ChartCustomAttribute<Boolean> k = ChartLineType.j;
    public static final ChartCustomAttribute<Integer> l = ChartLineType.k;

    private final a_2 m = new a_2();

    @Override
    protected void a(final Canvas canvas, final Rect drawBox, final ChartPointAttributes pt) {
        a(canvas, drawBox, pt, e, false);
    }

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final ChartPointDeclaration head = series.B();
        final List<ChartPoint> points = args.b.D();

        if (0 < points.size()) {
            final Boolean isInverted = args.b.a(h);
            final int last = points.size() - 1;
            final double vmin = args.c.a().e();
            final double vmax = args.c.a().f();
            final ChartLineType.BreakMode mode = series.a(i);
            final boolean useBreak = mode != ChartLineType.BreakMode.None;
            final boolean autoBreak = ChartLineType.BreakMode.Auto == mode;
            final double threshold = series.a(j);
            // Breaking is switched off for None, and in Auto mode also when the threshold is
            // infinite, since no gap can exceed it.
            final boolean breakX = useBreak && (!autoBreak || !Double.isInfinite(threshold));

            final int radius = series.a(l);

            final Path marker = new Path();
            final int first = a(points, vmin, vmax, 0, last);
            final int lastf = b(points, vmin, vmax, first, last);

            ChartPoint point = points.get(first);

            // xyv holds the previous point's pixel position and is advanced from xy at the end of
            // each step, so each iteration maps only the new point and its corner.
            final PointF xyv = args.a(point.a(), point.a(head.b));
            final PointF xy = new PointF();
            final PointF xyh = new PointF();

            // draw
            m.a(args);
            // With a single visible point the loop does not run, and only the m.a(args) and m.a()
            // calls take place.
            for (int n = first + 1; n <= lastf; n++) {
                final ChartPoint step = points.get(n);
                args.a(step.a(), step.a(head.b), xy);

                // Inverted steps put the corner at the previous x and the new value, so the
                // vertical segment comes first; otherwise the corner is at the new x and the
                // previous value.
                if (isInverted) {
                    args.a(point.a(), step.a(head.b), xyh);
                } else {
                    args.a(step.a(), point.a(head.b), xyh);
                }

                // Auto with threshold 2 draws between x = 3 and x = 5 (gap 2) but not between x =
                // 3 and x = 6 (gap 3); the other modes draw unless the previous point's k
                // attribute is true.
                final boolean markValue = !breakX
                        || (autoBreak ? (step.a() - point.a() <= threshold) : !point.a(k));

                if (markValue) {
                    m.a(xyv, xyh, point);
                    m.a(xyh, xy, point);
                }

                if (args.m) {
                    marker.reset();
                    marker.addCircle(xy.x, xy.y, radius, Path.Direction.CW);
                    marker.close();
                    args.a(marker, args.g, step);
                }

                xyv.set(xy);
                point = step;
            }
            m.a();
        }
    }
}
