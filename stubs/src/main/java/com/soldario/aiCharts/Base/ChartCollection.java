// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartCollection.
package com.soldario.aiCharts.Base;

import java.util.ArrayList;

/**
 * A list of chart parts that tells its chart to redraw when it changes, and hands each added item
 * to {@link #attach} (series learn their chart this way).
 */
public class ChartCollection<T> extends ArrayList<T> {
    private final Chart chart;

    ChartCollection(final Chart chart) {
        this.chart = chart;
    }

    void attach(final T item) {
    }

    @Override
    public boolean add(final T item) {
        attach(item);
        final boolean result = super.add(item);
        changed();
        return result;
    }

    @Override
    public void add(final int index, final T item) {
        attach(item);
        super.add(index, item);
        changed();
    }

    @Override
    public T remove(final int index) {
        final T result = super.remove(index);
        changed();
        return result;
    }

    @Override
    public boolean remove(final Object item) {
        final boolean result = super.remove(item);
        changed();
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        changed();
    }

    private void changed() {
        if (chart != null) {
            chart.changed();
        }
    }
}
