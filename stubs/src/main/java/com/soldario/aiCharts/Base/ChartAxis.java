// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartAxis.
package com.soldario.aiCharts.Base;

import android.graphics.Paint;
import android.text.TextPaint;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One axis of a chart area: its scale, strip lines, labels, title and paints.
 */
public class ChartAxis {

    /**
     * Double: the axis holds plain numbers, so its automatic range is rounded out to whole label
     * steps (value axes always are). Auto: an argument axis follows the data.
     */
    public enum ValueType {
        Auto, Double
    }

    /**
     * MultiRows: labels that would overlap move to further rows.
     */
    public enum LabelLayoutMode {
        SingleRow, MultiRows
    }

    /**
     * Makes the labels of an axis; an axis without one gets evenly stepped numbers.
     */
    public interface LabelsAdapter {
        void a(ChartAxis axis, List<Label> sink);
    }

    /**
     * A label: its text, the axis value it stands at, and its flags (1: draw the text, 2: draw a
     * grid line across the plot).
     */
    public static class Label {
        static final int TEXT = 1;
        static final int GRID = 2;

        final String text;
        final double value;
        final int flags;

        public Label(final String text, final double value, final int flags) {
            this.text = text;
            this.value = value;
            this.flags = flags;
        }
    }

    /**
     * Labels the axis with the axis labels of the visible points of its area's series (see
     * ChartPoint.a(String)), one per x value.
     */
    public static final LabelsAdapter c = new LabelsAdapter() {
        @Override
        public void a(final ChartAxis axis, final List<Label> sink) {
            final Set<Double> seen = new HashSet<Double>();
            final double min = axis.scale.e();
            final double max = axis.scale.f();
            for (final ChartSeries series : axis.area.chart.seriesOf(axis.area)) {
                for (final ChartPoint point : series.D()) {
                    if (point.axisLabel() != null && point.a() >= min && point.a() <= max && seen.add(point.a())) {
                        sink.add(new Label(point.axisLabel(), point.a(), Label.TEXT));
                    }
                }
            }
        }
    };

    final ChartArea area;
    final ChartAxisScale scale;
    final ChartCollection<ChartAxisStripLine> stripLines;
    final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint linePaint = new Paint();
    String title;
    LabelsAdapter labels;
    ValueType valueType = ValueType.Auto;
    LabelLayoutMode layoutMode = LabelLayoutMode.SingleRow;

    ChartAxis(final ChartArea area) {
        this.area = area;
        this.scale = new ChartAxisScale(area.chart);
        this.stripLines = new ChartCollection<ChartAxisStripLine>(area.chart);
        final float density = area.chart.density;
        labelPaint.setColor(0xFF000000);
        labelPaint.setTextSize(12 * density);
        titlePaint.setColor(0xFF000000);
        titlePaint.setTextSize(14 * density);
        linePaint.setColor(0xFF808080);
    }

    public ChartAxisScale a() {
        return scale;
    }

    /**
     * The strip lines, drawn behind the series.
     */
    public List<ChartAxisStripLine> b() {
        return stripLines;
    }

    /**
     * The paint of the labels.
     */
    public TextPaint e() {
        return labelPaint;
    }

    /**
     * The paint of the title.
     */
    public Paint f() {
        return titlePaint;
    }

    /**
     * The paint of the axis line and the grid lines.
     */
    public Paint g() {
        return linePaint;
    }

    /**
     * The base value filled areas and columns start from: 0, kept inside the actual range.
     */
    public double h() {
        return Math.min(Math.max(0d, scale.actualMin()), scale.actualMax());
    }

    /**
     * Sets the title.
     */
    public void a(final String title) {
        this.title = title;
        area.chart.changed();
    }

    public void a(final LabelsAdapter labels) {
        this.labels = labels;
        area.chart.changed();
    }

    public void a(final ValueType valueType) {
        this.valueType = valueType;
        area.chart.changed();
    }

    public void a(final LabelLayoutMode layoutMode) {
        this.layoutMode = layoutMode;
        area.chart.changed();
    }

    /**
     * Fills sink with the labels of the visible range.
     */
    void labels(final List<Label> sink) {
        sink.clear();
        if (labels != null) {
            labels.a(this, sink);
            return;
        }
        final double min = scale.e();
        final double max = scale.f();
        final double step = Chart.niceStep((max - min) / 5d);
        final DecimalFormat format = new DecimalFormat("#,##0.###");
        for (double value = Math.ceil(min / step) * step; value <= max + step * 1e-6; value += step) {
            // avoids printing -0
            final double shown = Math.abs(value) < step * 1e-6 ? 0d : value;
            sink.add(new Label(format.format(shown), shown, Label.TEXT | Label.GRID));
        }
    }
}
