package com.soldario.aiCharts.Types;

/**
 * {@link ChartStackedBar100Type} is a stacked chart bar chart that displays the percentage that each value contributes to a total at each
 * value on the axis.
 */
public class ChartStackedBar100Type extends ChartStackedBarType {
    @Override
    public boolean c() {
        return true;
    }
}
