// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartLegendAdapter.
package com.soldario.aiCharts.Base;

import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Makes the items of a legend. This default lists the points of polar series (pie slices) and
 * the other series by name.
 */
public class ChartLegendAdapter {

    /**
     * One legend entry: its text and the series or point whose colours its marker shows.
     */
    static class Item {
        final String text;
        final ChartPointAttributes attributes;
        final ChartType type;

        Item(final String text, final ChartPointAttributes attributes, final ChartType type) {
            this.text = text;
            this.attributes = attributes;
            this.type = type;
        }
    }

    /**
     * Lists every series by name.
     */
    public static class SeriesItemsAdapter extends ChartLegendAdapter {
        public SeriesItemsAdapter() {
        }

        @Override
        void items(final Chart chart, final List<Item> sink) {
            for (final ChartSeries series : chart.series) {
                sink.add(new Item(series.a(), series, series.C()));
            }
        }
    }

    void items(final Chart chart, final List<Item> sink) {
        final DecimalFormat format = new DecimalFormat("#,##0.###");
        for (final ChartSeries series : chart.series) {
            if (series.C().g() == CoordinateSystem.Polar) {
                for (final ChartPoint point : series.D()) {
                    String text = point.w() != null ? point.w() : point.axisLabel();
                    if (text == null) {
                        text = format.format(point.a());
                    }
                    sink.add(new Item(text, point, series.C()));
                }
            } else {
                sink.add(new Item(series.a(), series, series.C()));
            }
        }
    }
}
