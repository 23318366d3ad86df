/*
 * Draws a polar rose chart in which each point of the series becomes a wedge centred on the plot
 * box args.g. The wedge's radius comes from the point's value through the radial scale, and its
 * start and end angles come from the point's position, widened by range, through the angular
 * scale. For each point, one reused Path and Rect are rebuilt. The wedge is passed to args.a for
 * markers when args.m is set, then painted through h between its a(args) and a() calls.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;
import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * {@link ChartRoseType} is a circular chart shape which is divided into equal sector. Each sector can have different radius. All sectors
 * have the same arc.
 */
public class ChartRoseType extends ChartType {
    private final a_2 h = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartAxisScale ascale = args.e.a();
        final ChartAxisScale rscale = args.f.a();
        final int dataPoint = args.b.B().b;
        final DoubleRange range = args.c();

        final int cx = args.g.centerX();
        final int cy = args.g.centerY();
        // Half the shorter side of the plot box, so a normalized radius of 1 touches the largest
        // circle that fits.
        final int side = Math.min(args.g.width(), args.g.height()) / 2;
        final Rect arc = new Rect();
        final Path path = new Path();

        for (final ChartPoint point : args.b.D()) {
            final double rpos = rscale.c(point.a(dataPoint));

            // [0 .. 1]
            final double a0 = ascale.c(point.a() + range.a);
            final double a1 = ascale.c(point.a() + range.b);

            // [0 .. side]
            final int r = (int) (rpos * side);
            // Normalized angles become degrees for addArc, which measures clockwise from the
            // positive x axis; a0 = 0.25 and a1 = 0.5 give s = 90 and a sweep u of 90.
            final float s = (float) (a0 * 360);
            final float u = (float) (a1 * 360) - s;

            arc.set(cx - r, cy - r, cx + r, cy + r);
            path.reset();
            // Starting and ending at the centre turns the arc into a pie wedge instead of a chord
            // segment.
            path.moveTo(cx, cy);
            path.addArc(new RectF(arc), s, u);
            path.lineTo(cx, cy);
            path.close();

            if (args.m) {
                args.a(path, arc, point);
            }

            // Paint
            h.a(args);
            h.e(path, point);
            h.a();
        }
    }

    @Override
    public CoordinateSystem g() {
        return CoordinateSystem.Polar;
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
