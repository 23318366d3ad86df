/*
 * Fills the stacked band of one series. For each point, args.a gives two stacked values, with the
 * flag false for the top edge and true for the low edge, and both are mapped to screen points. The
 * path traces the top edge left to right, then the low edge right to left, and closes, enclosing
 * the band between this series and the stack beneath it. Series with fewer than two points draw
 * nothing. Painting goes through i between its a(args) and a() calls.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

import java.util.List;

/**
 * {@link ChartStackedAreaType} stacked chart area charts show the relationship of individual parts to a whole by displaying an area that
 * represents some value relative to all others.
 */
public class ChartStackedAreaType extends ChartType {
    public static final ChartCustomAttribute<String> h = ChartStackedAreaType.a;

    private final a_2 i = new a_2();

    @Override
    public void a(final ChartRenderArgs args) {
        final ChartSeries series = args.b;
        final ChartPointDeclaration head = series.B();
        final List<ChartPoint> points = series.D();
        final int dataPoint = head.b;

        if (1 < points.size()) {
            final Path path = new Path();
            final PointF[] top = new PointF[points.size()];
            final PointF[] low = new PointF[points.size()];

            for (int k = 0; k < points.size(); k++) {
                final ChartPoint value = points.get(k);

                top[k] = args.a(value.a(), args.a(value, dataPoint, false));
                low[k] = args.a(value.a(), args.a(value, dataPoint, true));
            }

            // draw
            path.moveTo(top[0].x, top[0].y);

            for (int k = 1; k < top.length; k++) {
                path.lineTo(top[k].x, top[k].y);
            }

            // Walking the low edge backwards joins the two edges at their ends, so the polygon
            // does not cross itself.
            for (int k = top.length - 1; k >= 0; k--) {
                path.lineTo(low[k].x, low[k].y);
            }

            path.close();
            i.a(args);
            i.e(path, series);
            i.a();
        }
    }

    @Override
    public boolean b() {
        return true;
    }

    @Override
    public boolean d() {
        return true;
    }
}
