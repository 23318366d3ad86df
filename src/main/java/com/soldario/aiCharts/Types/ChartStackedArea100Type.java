package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * {@link ChartStackedArea100Type} is a stacked chart area chart that displays the percentage that each value contributes to a total at each
 * value on the axis.
 */
public class ChartStackedArea100Type extends ChartStackedAreaType {
    @Override
    public DoubleRange b(final ChartSeries series) {
        // A new range is made on each call, and the value axis always spans 0 to 100.
        return new DoubleRange(0d, 100d);
    }

    @Override
    public boolean c() {
        return true;
    }
}
