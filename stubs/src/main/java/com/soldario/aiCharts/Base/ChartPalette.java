// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartPalette.
package com.soldario.aiCharts.Base;

/**
 * The colours given to series (and to pie slices) that have none of their own.
 */
public class ChartPalette {
    private static final int[] COLORS = {0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6,
            0xFFF79646, 0xFF2C4D75, 0xFF772C2A, 0xFF5F7530, 0xFF276A7C};

    /**
     * The colour for the given index; the list repeats.
     */
    public int a(final int index) {
        return COLORS[Math.abs(index) % COLORS.length];
    }
}
