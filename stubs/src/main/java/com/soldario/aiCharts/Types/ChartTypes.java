// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartTypes.
package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartType;

/**
 * The chart types callers pick for a series.
 */
public final class ChartTypes {
    /**
     * Columns.
     */
    public static final Class<? extends ChartType> a = ChartColumnType.class;
    /**
     * Line.
     */
    public static final Class<? extends ChartType> d = ChartLineType.class;
    /**
     * Pie.
     */
    public static final Class<? extends ChartType> f = ChartPieType.class;
    /**
     * Bubbles (and scatter, with one bubble size).
     */
    public static final Class<? extends ChartType> i = ChartBubbleType.class;
    /**
     * Stacked columns.
     */
    public static final Class<? extends ChartType> p = ChartStackedColumnType.class;

    private ChartTypes() {
    }
}
