package com.soldario.aiCharts.Types;

/**
 * {@link ChartStackedBarType} represents stacked chart bar charts. They are typically used to compare the total amounts for different
 * months, quarters, or years, and do the same while illustrating the percentages each category contributes to that total amount.
 */
public class ChartStackedBarType extends ChartStackedColumnType {
    @Override
    public boolean e() {
        return true;
    }
}
