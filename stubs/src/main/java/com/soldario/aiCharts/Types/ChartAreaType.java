// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Types.ChartAreaType.
// The stand-in keeps only the border attribute that the area types share.
package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Enums.ChartBorderStyle;

/**
 * Area charts.
 */
public final class ChartAreaType {
    /**
     * The border drawn along the top of an area: None or Simple.
     */
    public static final ChartCustomAttribute<ChartBorderStyle> h = ChartCustomAttribute.a("area-border",
            ChartAreaType.class, ChartBorderStyle.class, ChartBorderStyle.Simple);

    private ChartAreaType() {
    }
}
