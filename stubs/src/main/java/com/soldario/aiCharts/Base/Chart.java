// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.Chart.
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;

import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart behind a ChartView: its areas, series, legends and palette. It lays them out in the
 * view's box, draws each series through its chart type, and keeps the shapes drawn for hit tests.
 */
public class Chart {
    /**
     * Most rows the labels of a MultiRows axis take.
     */
    private static final int MAX_LABEL_ROWS = 3;

    /**
     * A shape drawn for a point or series. When Region cannot test paths (graphics without native
     * code), a point is hit within TOUCH_DP of its anchor.
     */
    private static final class Hit {
        final Object target;
        final Region region;
        final RectF box;
        final PointF anchor;

        Hit(final Object target, final Region region, final RectF box, final PointF anchor) {
            this.target = target;
            this.region = region;
            this.box = box;
            this.anchor = anchor;
        }
    }

    private static final float TOUCH_DP = 24f;
    private static Boolean regionsWork;

    final float density;
    final ChartCollection<ChartArea> areas;
    final ChartCollection<ChartSeries> series;
    final ChartCollection<ChartLegend> legends;
    final ChartPalette palette = new ChartPalette();
    boolean hitTest;
    private final Rect bounds = new Rect();
    private final List<Hit> hits = new ArrayList<Hit>();
    private Runnable listener;

    public Chart(final float density) {
        this.density = density;
        this.areas = new ChartCollection<ChartArea>(this);
        this.legends = new ChartCollection<ChartLegend>(this);
        this.series = new ChartCollection<ChartSeries>(this) {
            @Override
            void attach(final ChartSeries item) {
                item.chart = Chart.this;
            }
        };
    }

    public List<ChartArea> getAreas() {
        return areas;
    }

    public List<ChartSeries> getSeries() {
        return series;
    }

    public List<ChartLegend> getLegends() {
        return legends;
    }

    public ChartPalette getPalette() {
        return palette;
    }

    /**
     * Adds an area named "Area" and its number.
     */
    public ChartArea addArea() {
        final ChartArea area = new ChartArea(this, "Area" + (areas.size() + 1));
        areas.add(area);
        return area;
    }

    public void setHitTestEnabled(final boolean hitTest) {
        this.hitTest = hitTest;
    }

    /**
     * The box the chart is laid out in, in view pixels.
     */
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        bounds.set(left, top, right, bottom);
    }

    /**
     * Run when anything in the chart changes (the view redraws).
     */
    public void setListener(final Runnable listener) {
        this.listener = listener;
    }

    void changed() {
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * The points and series drawn at (x, y), in view pixels; the last drawn first. Empty unless hit
     * testing is on.
     */
    public List<Object> a(final int x, final int y) {
        // draws on a canvas without a bitmap, so the shapes match the model as it is now
        draw(new Canvas());
        final List<Object> result = new ArrayList<Object>();
        final float touch = TOUCH_DP * density;
        for (int k = hits.size() - 1; k >= 0; k--) {
            final Hit hit = hits.get(k);
            final boolean inside;
            if (hit.region != null) {
                inside = hit.region.contains(x, y);
            } else if (hit.anchor != null) {
                inside = hit.box.contains(x, y) && Math.hypot(x - hit.anchor.x, y - hit.anchor.y) <= touch;
            } else {
                inside = hit.box.contains(x, y);
            }
            if (inside) {
                result.add(hit.target);
            }
        }
        return result;
    }

    /**
     * Moves the zoom windows of every area by a drag of (dx, dy) pixels: along x when horizontal,
     * along y when vertical.
     */
    public void pan(final float dx, final float dy, final boolean horizontal, final boolean vertical) {
        for (final ChartArea area : areas) {
            final Rect plot = area.plot;
            if (horizontal && plot.width() > 0) {
                area.b().a().pan(-dx / plot.width() * area.b().a().g());
            }
            if (vertical && plot.height() > 0) {
                area.c().a().pan(dy / plot.height() * area.c().a().g());
            }
        }
    }

    List<ChartSeries> seriesOf(final ChartArea area) {
        final List<ChartSeries> result = new ArrayList<ChartSeries>();
        for (final ChartSeries each : series) {
            if (areaOf(each) == area) {
                result.add(each);
            }
        }
        return result;
    }

    ChartArea areaOf(final ChartSeries each) {
        for (final ChartArea area : areas) {
            if (area.a().equals(each.areaName)) {
                return area;
            }
        }
        return each.areaName == null && !areas.isEmpty() ? areas.get(0) : null;
    }

    void hit(final Path path, final Rect clip, final Object target, final PointF anchor) {
        final RectF box = new RectF(clip);
        Region region = null;
        if (regionsWork()) {
            region = new Region();
            region.setPath(path, new Region(clip));
        }
        hits.add(new Hit(target, region, box, anchor));
    }

    void hit(final RectF box, final Object target) {
        hits.add(new Hit(target, null, new RectF(box), null));
    }

    private static boolean regionsWork() {
        if (regionsWork == null) {
            final Path path = new Path();
            path.addRect(0f, 0f, 10f, 10f, Path.Direction.CW);
            final Region region = new Region();
            region.setPath(path, new Region(0, 0, 100, 100));
            regionsWork = region.contains(5, 5) && !region.contains(50, 50);
        }
        return regionsWork;
    }

    /**
     * A round step near raw: 1, 2 or 5 times a power of ten.
     */
    static double niceStep(final double raw) {
        if (!(raw > 0d) || Double.isInfinite(raw)) {
            return 1d;
        }
        final double power = Math.pow(10d, Math.floor(Math.log10(raw)));
        final double fraction = raw / power;
        return (fraction <= 1d ? 1d : fraction <= 2d ? 2d : fraction <= 5d ? 5d : 10d) * power;
    }

    // ---------------------------------------------------------------- layout

    /**
     * Works out the axis ranges, the legend height and the boxes of the areas.
     */
    void layout() {
        final Rect box = new Rect(bounds);
        int legendHeight = 0;
        for (final ChartLegend legend : legends) {
            legendHeight += legend(legend, null, box, 0);
        }
        box.bottom -= legendHeight;
        final int count = areas.size();
        final boolean sideBySide = box.width() >= box.height();
        for (int k = 0; k < count; k++) {
            final ChartArea area = areas.get(k);
            if (sideBySide) {
                area.bounds.set(box.left + box.width() * k / count, box.top, box.left + box.width() * (k + 1) / count,
                        box.bottom);
            } else {
                area.bounds.set(box.left, box.top + box.height() * k / count, box.right,
                        box.top + box.height() * (k + 1) / count);
            }
            layout(area);
        }
    }

    private static boolean polar(final List<ChartSeries> list) {
        return !list.isEmpty() && list.get(0).C().g() == CoordinateSystem.Polar;
    }

    private void layout(final ChartArea area) {
        final List<ChartSeries> list = seriesOf(area);
        final boolean polar = polar(list);
        ranges(area, list, polar);
        final Rect r = area.bounds;
        final int gap = (int) (4 * density);
        if (polar) {
            area.plot.set(r.left + gap, r.top + gap, r.right - gap, r.bottom - gap);
            return;
        }
        final boolean swapped = !list.isEmpty() && list.get(0).C().e();
        final ChartAxis horizontal = swapped ? area.c() : area.b();
        final ChartAxis vertical = swapped ? area.b() : area.c();
        final List<ChartAxis.Label> labels = new ArrayList<ChartAxis.Label>();
        vertical.labels(labels);
        float widest = 0f;
        for (final ChartAxis.Label label : labels) {
            if ((label.flags & ChartAxis.Label.TEXT) != 0) {
                widest = Math.max(widest, vertical.labelPaint.measureText(label.text));
            }
        }
        int left = (int) widest + 2 * gap;
        if (vertical.title != null) {
            left += (int) vertical.titlePaint.getFontSpacing() + gap;
        }
        area.plot.left = Math.min(r.left + left, r.right - 1);
        area.plot.right = Math.max(r.right - 2 * gap, area.plot.left + 1);
        area.plot.top = Math.min(r.top + (int) (vertical.labelPaint.getTextSize() / 2) + gap, r.bottom - 1);
        horizontal.labels(labels);
        int bottom = rows(horizontal, labels, area.plot, new int[labels.size()]) * lineHeight(horizontal) + gap;
        if (horizontal.title != null) {
            bottom += (int) horizontal.titlePaint.getFontSpacing() + gap;
        }
        area.plot.bottom = Math.max(r.bottom - bottom, area.plot.top + 1);
    }

    /**
     * Sets the data ranges of the area's scales from its series: x over the points (plus half an x
     * step around column-like series), y over the types' value ranges (with the base value for
     * filled types), rounded out to label steps on value axes.
     */
    private void ranges(final ChartArea area, final List<ChartSeries> list, final boolean polar) {
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        boolean slots = false;
        boolean base = false;
        for (final ChartSeries each : list) {
            final ChartType type = each.C();
            for (final ChartPoint point : each.D()) {
                xMin = Math.min(xMin, point.a());
                xMax = Math.max(xMax, point.a());
            }
            slots |= type.a();
            base |= type.d();
            final DoubleRange values = type.b(each);
            if (values != null) {
                yMin = Math.min(yMin, values.a);
                yMax = Math.max(yMax, values.b);
            }
        }
        if (xMin > xMax) {
            xMin = 0d;
            xMax = 1d;
        }
        if (yMin > yMax) {
            yMin = 0d;
            yMax = 1d;
        }
        if (slots) {
            final double half = ChartRenderArgs.unit(list) / 2d;
            xMin -= half;
            xMax += half;
        } else if (xMin == xMax) {
            xMin -= 0.5d;
            xMax += 0.5d;
        }
        if (base) {
            yMin = Math.min(yMin, 0d);
            yMax = Math.max(yMax, 0d);
        }
        if (yMin == yMax) {
            yMax = yMin + 1d;
        }
        if (!polar) {
            final double step = niceStep((yMax - yMin) / 5d);
            yMin = Math.floor(yMin / step) * step;
            yMax = Math.ceil(yMax / step) * step;
            if (!slots && area.b().valueType == ChartAxis.ValueType.Double) {
                final double xStep = niceStep((xMax - xMin) / 5d);
                xMin = Math.floor(xMin / xStep) * xStep;
                xMax = Math.ceil(xMax / xStep) * xStep;
            }
        }
        area.b().a().data(xMin, xMax);
        area.c().a().data(yMin, yMax);
    }

    private static int lineHeight(final ChartAxis axis) {
        return (int) Math.ceil(axis.labelPaint.getFontSpacing());
    }

    private static float position(final ChartAxis axis, final double value, final Rect plot, final boolean horizontal) {
        final float at = (float) axis.scale.c(value);
        return horizontal ? plot.left + at * plot.width() : plot.bottom - at * plot.height();
    }

    /**
     * Puts the text labels of a horizontal axis in rows so that none overlap (one row unless
     * MultiRows; a label that fits no row gets -1). Returns the number of rows used (at least 1).
     */
    private int rows(final ChartAxis axis, final List<ChartAxis.Label> labels, final Rect plot, final int[] row) {
        final int limit = axis.layoutMode == ChartAxis.LabelLayoutMode.MultiRows ? MAX_LABEL_ROWS : 1;
        final float[] ends = new float[limit];
        java.util.Arrays.fill(ends, -Float.MAX_VALUE);
        int used = 1;
        for (int k = 0; k < labels.size(); k++) {
            final ChartAxis.Label label = labels.get(k);
            row[k] = -1;
            if ((label.flags & ChartAxis.Label.TEXT) == 0) {
                continue;
            }
            final float width = axis.labelPaint.measureText(label.text);
            final float start = position(axis, label.value, plot, true) - width / 2f;
            for (int r = 0; r < limit; r++) {
                if (start >= ends[r] + 2 * density) {
                    row[k] = r;
                    ends[r] = start + width;
                    used = Math.max(used, r + 1);
                    break;
                }
            }
        }
        return used;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Lays the chart out and draws it; the hit shapes are collected again.
     */
    public void draw(final Canvas canvas) {
        layout();
        hits.clear();
        for (final ChartArea area : areas) {
            draw(canvas, area);
        }
        int top = bounds.bottom;
        for (final ChartLegend legend : legends) {
            top -= legend(legend, null, bounds, 0);
        }
        for (final ChartLegend legend : legends) {
            top += legend(legend, canvas, bounds, top);
        }
    }

    private void draw(final Canvas canvas, final ChartArea area) {
        final List<ChartSeries> list = seriesOf(area);
        final boolean polar = polar(list);
        if (!polar) {
            final boolean swapped = !list.isEmpty() && list.get(0).C().e();
            final ChartAxis horizontal = swapped ? area.c() : area.b();
            final ChartAxis vertical = swapped ? area.b() : area.c();
            canvas.save();
            canvas.clipRect(area.plot);
            strips(canvas, horizontal, area.plot, true);
            strips(canvas, vertical, area.plot, false);
            canvas.restore();
            axis(canvas, area, horizontal, true);
            axis(canvas, area, vertical, false);
        }
        final DecimalFormat format = new DecimalFormat("#,##0.###");
        for (final ChartSeries each : list) {
            final ChartRenderArgs args = new ChartRenderArgs(this, canvas, each, area);
            canvas.save();
            if (!polar) {
                canvas.clipRect(area.plot);
            }
            each.C().a(args);
            if (each.showLabels()) {
                final PointF at = new PointF();
                final int index = each.B().b;
                final TextPaint paint = each.m();
                for (final ChartPoint point : each.D()) {
                    if (polar || (point.a() >= area.b().a().e() && point.a() <= area.b().a().f())) {
                        each.C().a(args, point, index, at);
                        final String text = point.w() != null ? point.w() : format.format(point.a(index));
                        canvas.drawText(text, at.x, at.y + paint.getTextSize() / 3f, paint);
                    }
                }
            }
            canvas.restore();
        }
    }

    private void strips(final Canvas canvas, final ChartAxis axis, final Rect plot, final boolean horizontal) {
        final Paint paint = new Paint();
        for (final ChartAxisStripLine strip : axis.stripLines) {
            paint.setColor(strip.color);
            final float from = position(axis, strip.start, plot, horizontal);
            final float to = position(axis, strip.start + strip.width, plot, horizontal);
            if (horizontal) {
                canvas.drawRect(Math.min(from, to), plot.top, Math.max(from, to), plot.bottom, paint);
            } else {
                canvas.drawRect(plot.left, Math.min(from, to), plot.right, Math.max(from, to), paint);
            }
        }
    }

    private void axis(final Canvas canvas, final ChartArea area, final ChartAxis axis, final boolean horizontal) {
        final Rect plot = area.plot;
        final List<ChartAxis.Label> labels = new ArrayList<ChartAxis.Label>();
        axis.labels(labels);
        final int[] row = new int[labels.size()];
        final int rows = horizontal ? rows(axis, labels, plot, row) : 1;
        final Paint grid = new Paint(axis.linePaint);
        grid.setAlpha(0x40);
        final TextPaint text = new TextPaint(axis.labelPaint);
        text.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
        final float gap = 4 * density;
        final int line = lineHeight(axis);
        for (int k = 0; k < labels.size(); k++) {
            final ChartAxis.Label label = labels.get(k);
            final float at = position(axis, label.value, plot, horizontal);
            if (at < (horizontal ? plot.left : plot.top) - 1 || at > (horizontal ? plot.right : plot.bottom) + 1) {
                continue;
            }
            if ((label.flags & ChartAxis.Label.GRID) != 0) {
                if (horizontal) {
                    canvas.drawLine(at, plot.top, at, plot.bottom, grid);
                } else {
                    canvas.drawLine(plot.left, at, plot.right, at, grid);
                }
            }
            if ((label.flags & ChartAxis.Label.TEXT) != 0) {
                if (horizontal && row[k] >= 0) {
                    canvas.drawText(label.text, at, plot.bottom + gap + (row[k] + 1) * line - text.descent(), text);
                } else if (!horizontal) {
                    canvas.drawText(label.text, plot.left - gap, at + text.getTextSize() / 3f, text);
                }
            }
        }
        if (horizontal) {
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, axis.linePaint);
        } else {
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, axis.linePaint);
        }
        if (axis.title != null) {
            final Paint title = new Paint(axis.titlePaint);
            title.setTextAlign(Paint.Align.CENTER);
            if (horizontal) {
                canvas.drawText(axis.title, plot.exactCenterX(),
                        plot.bottom + gap + rows * line + title.getFontSpacing() - title.descent(), title);
            } else {
                final float x = area.bounds.left + title.getFontSpacing() - title.descent();
                canvas.save();
                canvas.rotate(-90f, x, plot.exactCenterY());
                canvas.drawText(axis.title, x, plot.exactCenterY(), title);
                canvas.restore();
            }
        }
    }

    /**
     * Lays out (and with a canvas, draws) a legend across box from top: markers as high as the
     * text, items flowing into rows. Returns its height.
     */
    private int legend(final ChartLegend legend, final Canvas canvas, final Rect box, final int top) {
        final List<ChartLegendAdapter.Item> items = new ArrayList<ChartLegendAdapter.Item>();
        legend.adapter.items(this, items);
        if (items.isEmpty()) {
            return 0;
        }
        final TextPaint paint = legend.paint;
        final int line = (int) Math.ceil(paint.getFontSpacing());
        final int marker = (int) paint.getTextSize();
        final int gap = (int) (6 * density);
        int x = box.left + gap;
        int y = top + gap;
        final Rect markerBox = new Rect();
        for (final ChartLegendAdapter.Item item : items) {
            final String text = item.text == null ? "" : item.text;
            final int width = marker + gap / 2 + (int) Math.ceil(paint.measureText(text)) + gap;
            if (x + width > box.right && x > box.left + gap) {
                x = box.left + gap;
                y += line;
            }
            if (canvas != null) {
                markerBox.set(x, y + (line - marker) / 2, x + marker, y + (line + marker) / 2);
                item.type.a(canvas, markerBox, item.attributes);
                canvas.drawText(text, x + marker + gap / 2, y + line - paint.descent(), paint);
            }
            x += width;
        }
        return y + line + gap - top;
    }
}
