// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Enums.ChartBorderStyle.
package com.soldario.aiCharts.Enums;

/**
 * Outline of a filled area: None, or a Simple line along its top edge.
 */
public enum ChartBorderStyle {
    None, Simple
}
