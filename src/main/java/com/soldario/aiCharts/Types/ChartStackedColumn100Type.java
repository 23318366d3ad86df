package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * {@link ChartStackedColumn100Type} is a stacked chart column chart that displays the percentage that each value contributes to a total at
 * each value on the axis.
 */
public class ChartStackedColumn100Type extends ChartStackedColumnType {
    /**
     * The same instance is returned for every series, so a change to it by any caller would reach
     * all of them.
     */
    private static final DoubleRange j = new DoubleRange(0d, 100d);

    @Override
    public DoubleRange b(final ChartSeries series) {
        return j;
    }

    @Override
    public boolean c() {
        return true;
    }
}
