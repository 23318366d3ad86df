package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Enums.ChartBorderStyle;

import java.util.List;

/**
 * {@link ChartSplineAreaType} used to group different chart series in one chart and to compare trends and the interactions between
 * different groups. The cubic spline interpolation used for the resulting curve. In this case the curve built on input values and coordinates
 * of the spline function at points between given values are interpolated.
 */
public class ChartSplineAreaType extends ChartSplineType {
    public static final ChartCustomAttribute<ChartBorderStyle> h = ChartAreaType.h;

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final List<ChartPoint> points = series.D();

        // An empty series draws nothing.
        if (0 < points.size()) {
            final int last = points.size() - 1;
            final int dataPoint = series.B().b;
            final double vm = args.e.a().e();
            final double vx = args.e.a().f();
            final boolean isBorder = series.a(h) == ChartBorderStyle.Simple;

            final int first = a(points, vm, vx, 0, last);
            final int lastf = b(points, vm, vx, first, last);

            // The range from a and b is widened by one neighbour on each side, clamped to the
            // list, so the end segments still have an adjacent point to shape them.
            final int startAt = Math.max(first - 1, 0);
            final int endAt = Math.min(lastf + 1, points.size() - 1);
            final PointF xy = new PointF();
            // There are two floats per point: startAt 2 and endAt 5 give 8 floats.
            final float[] coord = new float[((endAt - startAt) + 1) * 2];

            Path line = null;
            Path area = null;
            int index = 0;

            for (int k = startAt; k <= endAt; k++) {
                // main curve
                final ChartPoint pt0 = points.get(k);
                args.a(pt0.a(), pt0.a(dataPoint), xy);
                coord[index++] = xy.x;
                coord[index++] = xy.y;
            }

            line = a(coord);

            // The copy is taken before the path is closed, so it holds only the open curve.
            if (isBorder) {
                area = new Path(line);
            }

            // close path
            args.a(points.get(endAt).a(), args.f.h(), xy);
            line.lineTo(xy.x, xy.y);
            args.a(points.get(startAt).a(), args.f.h(), xy);
            line.lineTo(xy.x, xy.y);
            line.close();

            // PAINT
            i.a(args);
            // With no border the closed path goes through e. Otherwise it goes through c and the
            // open copy through b.
            if (area == null) {
                i.e(line, series);
            } else {
                i.c(line, series);
                i.b(area, series);
            }
            i.a();
        }
    }
}
