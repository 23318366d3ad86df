// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartPointDeclaration.
package com.soldario.aiCharts.Base;

/**
 * Describes the values a series' points hold: b is the index of the value that is plotted (the
 * next index holds the bubble size).
 */
public class ChartPointDeclaration {
    public int b = 0;
}
