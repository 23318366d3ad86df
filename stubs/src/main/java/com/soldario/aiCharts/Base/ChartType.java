// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartType.
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.util.List;

/**
 * Base of the chart types: a type draws one series per call of {@link #a(ChartRenderArgs)}; its
 * flags tell the chart how to lay the series out.
 */
public abstract class ChartType {

    /**
     * The shape of a legend marker.
     */
    protected enum Marker {
        Box, Line
    }

    /**
     * Stack group: stacked series of one type with the same group (null included) stack on each
     * other.
     */
    protected static final ChartCustomAttribute<String> a = ChartCustomAttribute.a("stack-group", ChartType.class,
            String.class, null);

    /**
     * The line legend marker.
     */
    protected static final Marker e = Marker.Line;

    /**
     * Draws args.b.
     */
    public abstract void a(ChartRenderArgs args);

    /**
     * Points span a slot around their x (columns, rose sectors): see ChartRenderArgs.c().
     */
    public boolean a() {
        return false;
    }

    /**
     * Stacked: values add up over the series of a stack group.
     */
    public boolean b() {
        return false;
    }

    /**
     * Stacked to 100 percent.
     */
    public boolean c() {
        return false;
    }

    /**
     * Filled down to the base value, so the value range includes it.
     */
    public boolean d() {
        return false;
    }

    /**
     * Horizontal: the argument runs up the plot and values to the right.
     */
    public boolean e() {
        return false;
    }

    public CoordinateSystem g() {
        return CoordinateSystem.Cartesian;
    }

    /**
     * The range of the series' values (stacked values for stacked types), or null with no points.
     */
    public DoubleRange b(final ChartSeries series) {
        final int index = series.B().b;
        DoubleRange range = null;
        for (final ChartPoint point : series.D()) {
            final double low = b() ? ChartRenderArgs.stacked(series, point, index, true) : point.a(index);
            final double high = b() ? ChartRenderArgs.stacked(series, point, index, false) : low;
            if (range == null) {
                range = new DoubleRange(Math.min(low, high), Math.max(low, high));
            } else {
                range.a = Math.min(range.a, Math.min(low, high));
                range.b = Math.max(range.b, Math.max(low, high));
            }
        }
        return range;
    }

    /**
     * Where the data label of a point goes: at its value, in the middle of its slot.
     */
    protected void a(final ChartRenderArgs args, final ChartPoint value, final int dataPoint, final PointF out) {
        args.a(a() ? (value.a() + args.c().a()) : value.a(), value.a(dataPoint), out);
    }

    /**
     * Draws the legend marker of a series or point in drawBox.
     */
    protected void a(final Canvas canvas, final Rect drawBox, final ChartPointAttributes pt) {
        a(canvas, drawBox, pt, Marker.Box, true);
    }

    /**
     * Draws a legend marker: a box (filled or outlined) or a line through the middle of drawBox, with
     * the marker drawable on top when there is one; filled also fills the box behind a line.
     */
    protected void a(final Canvas canvas, final Rect drawBox, final ChartPointAttributes pt, final Marker marker,
            final boolean filled) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(pt.color());
        if (marker == Marker.Box) {
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRect(drawBox, paint);
        } else {
            if (filled) {
                paint.setAlpha(0x60);
                canvas.drawRect(drawBox, paint);
                paint.setAlpha(0xFF);
            }
            paint.setStrokeWidth(Math.max(2f, drawBox.height() / 6f));
            canvas.drawLine(drawBox.left, drawBox.exactCenterY(), drawBox.right, drawBox.exactCenterY(), paint);
            final Drawable drawable = pt.marker();
            if (drawable != null) {
                final int half = Math.min(drawBox.width(), drawBox.height()) / 2;
                drawable.setBounds(drawBox.centerX() - half, drawBox.centerY() - half, drawBox.centerX() + half,
                        drawBox.centerY() + half);
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Index of the first point from from to to whose x is at least min (from when there is none
     * before to). The points are in x order.
     */
    protected static int a(final List<ChartPoint> points, final double min, final double max, final int from,
            final int to) {
        int k = from;
        while (k < to && points.get(k).a() < min) {
            k++;
        }
        return k;
    }

    /**
     * Index of the last point from first to to whose x is at most max; to when to is before first.
     */
    protected static int b(final List<ChartPoint> points, final double min, final double max, final int first,
            final int to) {
        int k = to;
        while (k > first && points.get(k).a() > max) {
            k--;
        }
        return k;
    }
}
