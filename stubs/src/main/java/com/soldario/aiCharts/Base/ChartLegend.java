// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartLegend.
package com.soldario.aiCharts.Base;

import android.graphics.Paint;
import android.text.TextPaint;

/**
 * A legend under the chart: a marker and a text per item, in rows.
 */
public class ChartLegend {
    final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    ChartLegendAdapter adapter = new ChartLegendAdapter();

    public ChartLegend() {
        paint.setColor(0xFF000000);
        paint.setTextSize(14);
    }

    /**
     * The paint of the item texts; markers are as high as the text.
     */
    public Paint f() {
        return paint;
    }

    public void a(final ChartLegendAdapter adapter) {
        this.adapter = adapter;
    }
}
