// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartSeries.
package com.soldario.aiCharts.Base;

import android.text.TextPaint;

import java.util.Collections;
import java.util.List;

/**
 * A named list of points drawn by one chart type in one chart area.
 */
public class ChartSeries extends ChartPointAttributes {
    private String name;
    private final ChartType type;
    private final ChartPointCollection points = new ChartPointCollection(this);
    private final ChartPointDeclaration declaration = new ChartPointDeclaration();
    private final TextPaint labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private boolean showLabels;
    String areaName;
    Chart chart;

    public ChartSeries(final String name, final Class<? extends ChartType> type) {
        this.name = name;
        try {
            this.type = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a chart type: " + type, e);
        }
        labelPaint.setColor(0xFF000000);
        labelPaint.setTextSize(12);
        labelPaint.setTextAlign(TextPaint.Align.CENTER);
    }

    /**
     * The name, shown in the legend.
     */
    public String a() {
        return name;
    }

    public void a(final String name) {
        this.name = name;
        changed();
    }

    /**
     * Whether each point shows its data label.
     */
    public void a(final Boolean showLabels) {
        this.showLabels = showLabels != null && showLabels;
        changed();
    }

    boolean showLabels() {
        return showLabels;
    }

    public ChartPointCollection A() {
        return points;
    }

    public ChartPointDeclaration B() {
        return declaration;
    }

    /**
     * The chart type instance that draws this series.
     */
    public ChartType C() {
        return type;
    }

    /**
     * The points in x order (read only).
     */
    public List<ChartPoint> D() {
        return Collections.unmodifiableList(points.points);
    }

    ChartPoint find(final double x) {
        return points.find(x);
    }

    /**
     * The paint of the data labels.
     */
    public TextPaint m() {
        return labelPaint;
    }

    /**
     * Puts the series in the chart area of that name (null: the first area).
     */
    public void d(final String areaName) {
        this.areaName = areaName;
        changed();
    }

    ChartPalette palette() {
        return chart != null ? chart.palette : new ChartPalette();
    }

    @Override
    int inheritedColor() {
        return palette().a(chart != null ? chart.series.indexOf(this) : 0);
    }

    @Override
    ChartPointAttributes parent() {
        return null;
    }

    @Override
    void changed() {
        if (chart != null) {
            chart.changed();
        }
    }
}
