// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Enums.Alignment.
package com.soldario.aiCharts.Enums;

/**
 * Where a data label sits along its column: Near the base, at the Center, or Far (at the value).
 */
public enum Alignment {
    Near, Center, Far
}
