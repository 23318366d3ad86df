package com.eldato.android.component.cvTableView;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The widths of the table's columns, fixed columns first. Widths start at 0 and are set as header
 * and row cells are sized. Views bound here lay out again whenever a width changes.
 */
public class ColumnSizes {

    /**
     * Narrowest width, in pixels, a pinch can leave a column at.
     */
    private static final int MIN_COLUMN_WIDTH = 20;
    /**
     * Each pinch step widens or narrows a column by this fraction.
     */
    private static final double ZOOM_STEP = 0.1;

    private int columnCount;
    private int fixedColumnCount;
    private List<Integer> widths;
    private List<View> boundViews = new ArrayList<View>();

    public ColumnSizes(int columnCount, int fixedColumnCount) {
        this.columnCount = columnCount;
        this.widths = new ArrayList<Integer>();
        for (int i = 0; i < columnCount; i++) {
            widths.add(0);
        }
        setFixedColumnCount(fixedColumnCount);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getFixedColumnCount() {
        return fixedColumnCount;
    }

    /**
     * Kept between 0 and the column count.
     */
    public void setFixedColumnCount(int fixedColumnCount) {
        this.fixedColumnCount = Math.max(0, Math.min(fixedColumnCount, columnCount));
    }

    public int getSizedColumnCount() {
        return widths.size();
    }

    public int getColumnWidth(int index) {
        return widths.get(index);
    }

    public void setColumnWidth(int index, int width) {
        widths.set(index, width);
        notifyBoundViews();
    }

    /**
     * Width of the fixed pane: each fixed column plus the 2 px separator after it.
     */
    public int getFixedColumnsWidth() {
        int width = 0;
        for (int i = 0; i < fixedColumnCount; i++) {
            width += widths.get(i) + 2;
        }
        return width;
    }

    /**
     * Each column gets the widest of its current width, its header width and its measured content
     * width. Both lists are in column order.
     */
    public void setMeasuredWidths(List<Integer> headerWidths, List<Integer> measuredWidths) {
        for (int i = 0; i < widths.size(); i++) {
            int width = widths.get(i);
            if (headerWidths != null && i < headerWidths.size()) {
                width = Math.max(width, headerWidths.get(i));
            }
            if (i < measuredWidths.size()) {
                width = Math.max(width, measuredWidths.get(i));
            }
            widths.set(i, width);
        }
        notifyBoundViews();
    }

    /**
     * Narrows the column by the given number of pinch steps.
     */
    public void scaleColumn(int index, double steps) {
        int width = (int) (widths.get(index) / (1 + ZOOM_STEP * steps));
        setColumnWidth(index, Math.max(MIN_COLUMN_WIDTH, width));
    }

    /**
     * Widens the column by the given number of pinch steps.
     */
    public void zoomColumn(int index, double steps) {
        int width = (int) Math.ceil(widths.get(index) * (1 + ZOOM_STEP * steps));
        setColumnWidth(index, Math.max(MIN_COLUMN_WIDTH, width));
    }

    void bindView(View view) {
        if (!boundViews.contains(view)) {
            boundViews.add(view);
        }
    }

    private void notifyBoundViews() {
        for (View view : boundViews) {
            view.requestLayout();
        }
    }
}
