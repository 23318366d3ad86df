// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Enums.CoordinateSystem.
package com.soldario.aiCharts.Enums;

/**
 * Cartesian areas draw axes around a plot box; Polar areas (pie, rose) draw none.
 */
public enum CoordinateSystem {
    Cartesian, Polar
}
