/*
 * Checks the column width arithmetic of ColumnSizes: pinch steps that widen or narrow one column
 * down to a floor, and measured widths merged with widths already set.
 */
package com.eldato.android.component.cvTableView;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The column widths a table's pinch and measuring leave. */
@RunWith(RobolectricTestRunner.class)
public class ColumnSizesTest {

    @Test
    public void pinchStepsWidenAndNarrowByATenthButNotBelowTwentyPixels() {
        ColumnSizes sizes = new ColumnSizes(3, 1);
        sizes.setColumnWidth(1, 100);
        // Two widening steps take 100 to 120, which is 100 plus two tenths of 100.
        sizes.zoomColumn(1, 2);
        assertEquals(120, sizes.getColumnWidth(1));
        // One narrowing step gives 109, which is 120 divided by 1.1 with the fraction dropped.
        sizes.scaleColumn(1, 1);
        assertEquals(109, sizes.getColumnWidth(1));
        // Fifty narrowing steps would go far below 20 pixels, so the asserted 20 is the floor.
        sizes.scaleColumn(1, 50);
        assertEquals(20, sizes.getColumnWidth(1));
    }

    @Test
    public void measuredWidthsTakeTheWidestOfColumnHeadingAndContent() {
        ColumnSizes sizes = new ColumnSizes(3, 5);
        // The first constructor argument comes back as the fixed column count, which is then
        // lowered to one.
        assertEquals(3, sizes.getFixedColumnCount());
        sizes.setFixedColumnCount(1);
        sizes.setColumnWidth(0, 50);
        // Column 0 keeps its set 50 over the measured 40 and 45, column 1 takes 70 over 60, and
        // column 2 takes 30 over 10, so each column ends at the largest of its values.
        sizes.setMeasuredWidths(Arrays.asList(40, 70, 10), Arrays.asList(45, 60, 30));
        assertEquals(50, sizes.getColumnWidth(0));
        assertEquals(70, sizes.getColumnWidth(1));
        assertEquals(30, sizes.getColumnWidth(2));
        // The asserted 52 pins the fixed part's total for one fixed column of width 50.
        assertEquals(52, sizes.getFixedColumnsWidth());
    }
}
