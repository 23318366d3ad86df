// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.a_2, the
// painter the chart types share.
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;

/**
 * Paints shapes in the colours of a series or point on the canvas of one render pass: open it
 * with a(args), close it with a(). A point with a highlight colour (ChartPoint.b(Integer)) is
 * filled with it and outlined in its own colour.
 */
public class a_2 {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;
    private float density = 1f;

    public a_2() {
        fill.setStyle(Paint.Style.FILL);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Opens the painter on the canvas of args.
     */
    public void a(final ChartRenderArgs args) {
        canvas = args.canvas;
        density = args.density;
        stroke.setStrokeWidth(2 * density);
    }

    /**
     * Closes the painter.
     */
    public void a() {
        canvas = null;
    }

    /**
     * Fills a point's shape (pie slice, rose sector, bubble).
     */
    public void e(final Path path, final ChartPoint point) {
        final boolean highlighted = colors(point);
        canvas.drawPath(path, fill);
        if (highlighted) {
            canvas.drawPath(path, stroke);
        }
    }

    /**
     * Fills a series' area and draws its edge in the same colour, so neighbouring areas meet
     * without a seam.
     */
    public void e(final Path path, final ChartSeries series) {
        c(path, series);
        stroke.setColor(series.color());
        stroke.setStrokeWidth(density);
        canvas.drawPath(path, stroke);
        stroke.setStrokeWidth(2 * density);
    }

    /**
     * Fills a series' area.
     */
    public void c(final Path path, final ChartSeries series) {
        fill.setColor(series.color());
        canvas.drawPath(path, fill);
    }

    /**
     * Draws the border of a series' area, darker than its fill.
     */
    public void b(final Path path, final ChartSeries series) {
        final int color = series.color();
        stroke.setColor(Color.argb(Color.alpha(color), Color.red(color) * 7 / 10, Color.green(color) * 7 / 10,
                Color.blue(color) * 7 / 10));
        canvas.drawPath(path, stroke);
    }

    /**
     * Draws a series' line.
     */
    public void a(final Path path, final ChartSeries series) {
        stroke.setColor(series.color());
        canvas.drawPath(path, stroke);
    }

    /**
     * Fills a point's box (column).
     */
    public void a(final RectF box, final ChartPoint point) {
        final boolean highlighted = colors(point);
        canvas.drawRect(box, fill);
        if (highlighted) {
            canvas.drawRect(box, stroke);
        }
    }

    /**
     * Sets the fill to the point's highlight colour, else its colour, and the stroke to its colour;
     * true when the point is highlighted (and so gets an outline).
     */
    private boolean colors(final ChartPoint point) {
        final Integer back = point.backColor();
        fill.setColor(back != null ? back : point.color());
        stroke.setColor(point.color());
        return back != null;
    }

    /**
     * Draws a line segment in the point's colour.
     */
    public void a(final PointF from, final PointF to, final ChartPoint point) {
        stroke.setColor(point.color());
        canvas.drawLine(from.x, from.y, to.x, to.y, stroke);
    }

    /**
     * Draws the point's marker drawable (its own, else its series') centred at at; nothing when
     * there is none.
     */
    public void d(final PointF at, final ChartPoint point) {
        final Drawable marker = point.marker();
        if (marker != null) {
            final int width = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : (int) (12 * density);
            final int height = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : (int) (12 * density);
            marker.setBounds((int) at.x - width / 2, (int) at.y - height / 2, (int) at.x + (width + 1) / 2,
                    (int) at.y + (height + 1) / 2);
            marker.draw(canvas);
        }
    }
}
