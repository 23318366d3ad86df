/*
 * Fills the area under a step line. Starting at the first visible point, each later point adds a
 * corner and then the point itself, so the value stays flat between points. When the border style
 * is Simple, a copy of this open outline is kept for the border. The main path then drops to the
 * baseline args.f.h() at the last and first visible x and closes. It is painted with j.e alone, or
 * with j.c on the area plus j.b on the border copy.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Enums.ChartBorderStyle;

import java.util.List;

/**
 * {@link ChartStepAreaType} used to group different chart series in one graph and to compare trends and interaction between different groups. The step method allows
 * to draw smoothed data using horizontal and vertical lines. In this case no additional data between specified values builds.
 */
public class ChartStepAreaType extends ChartType {
    public static final ChartCustomAttribute<Boolean> h = ChartStepLineType.h;
    public static final ChartCustomAttribute<ChartBorderStyle> i = ChartAreaType.h;

    private final a_2 j = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final List<ChartPoint> points = args.b.D();

        if (0 < points.size()) {
            final boolean vh = args.b.a(h);

            final int dataPoint = series.B().b;
            final int last = points.size() - 1;
            final double di = args.e.a().e();
            final double dx = args.e.a().f();

            final double blow = args.f.h();

            final int first = a(points, di, dx, 0, last);
            final int llast = b(points, di, dx, first, last);

            final boolean isBorder = series.a(i) == ChartBorderStyle.Simple;

            final Path path = new Path();
            final PointF xy = new PointF();

            // The first point
            ChartPoint point = points.get(first);
            args.a(point.a(), point.a(dataPoint), xy);
            path.moveTo(xy.x, xy.y);

            // Next points
            for (int k = first + 1; k <= llast; k++) {
                final ChartPoint step = points.get(k);

                // With vh the corner sits at the previous x and the new value, otherwise at the
                // new x and the previous value; from (1,5) to (2,8) the corner is (1,8) with vh
                // and (2,5) without.
                if (vh) {
                    args.a(point.a(), step.a(dataPoint), xy);
                    path.lineTo(xy.x, xy.y);
                } else {
                    args.a(step.a(), point.a(dataPoint), xy);
                    path.lineTo(xy.x, xy.y);
                }
                // After the corner the path reaches the new point itself, and point advances so
                // the next corner is built from it.
                args.a(step.a(), step.a(dataPoint), xy);
                path.lineTo(xy.x, xy.y);
                point = step;
            }

            Path areaBorder = null;

            // The copy is taken before the baseline segments are added, so the border follows only
            // the steps and not the bottom and sides of the area.
            if (isBorder) {
                areaBorder = new Path(path);
            }

            args.a(points.get(llast).a(), blow, xy);
            path.lineTo(xy.x, xy.y);
            args.a(points.get(first).a(), blow, xy);
            path.lineTo(xy.x, xy.y);
            path.close();

            // Marker
            if (args.m) {
                // Markers receive the whole closed area and the series, not a shape for each
                // point.
                args.a(path, args.g, args.b);
            }

            j.a(args);

            if (areaBorder == null) {
                j.e(path, series);
            } else {
                j.c(path, series);
                j.b(areaBorder, series);
            }
            j.a();
        }
    }

    @Override
    public boolean d() {
        return true;
    }
}
