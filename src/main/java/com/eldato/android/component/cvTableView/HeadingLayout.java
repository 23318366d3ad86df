package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The header row of one table pane. Its column cells (every child that is not a separator, up to
 * the pane's column count) take their widths from the bound ColumnSizes on each measure; cells
 * after them, such as spacers, keep their own. While a column is resized its cell shows the pinch
 * color and a handle at its right edge.
 */
public class HeadingLayout extends LinearLayout {

    private ColumnSizes columnSizes;
    private TableViewStyles.ColumnPane columnPane;
    private int resizingColumn = -1;
    private int handleHeight;
    private Paint handlePaint = new Paint();

    public HeadingLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public HeadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void bindColumnSizes(ColumnSizes columnSizes, TableViewStyles.ColumnPane columnPane) {
        this.columnSizes = columnSizes;
        this.columnPane = columnPane;
        columnSizes.bindView(this);
        requestLayout();
    }

    /**
     * columnIndex counts from the first column of this pane.
     */
    public void beginColumnResize(int columnIndex, int handleHeight) {
        this.resizingColumn = columnIndex;
        this.handleHeight = handleHeight;
        View cell = getColumnView(columnIndex);
        if (cell != null) {
            cell.setBackgroundColor(TableViewStyles.getHeaderPinchColor());
        }
        invalidate();
    }

    public void endColumnResize(int columnIndex) {
        View cell = getColumnView(columnIndex);
        if (cell != null) {
            cell.setBackgroundDrawable(TableViewStyles.getHeaderBackground());
        }
        resizingColumn = -1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (columnSizes != null) {
            int first = firstColumn();
            int count = paneColumnCount();
            for (int i = 0; i < count; i++) {
                View cell = getColumnView(i);
                if (cell == null || cell.getLayoutParams() == null) {
                    break;
                }
                int column = first + i;
                int width = columnSizes.getColumnWidth(column);
                // The last scrolled column is stretched to cover the rest of the row.
                if (columnPane == TableViewStyles.ColumnPane.SCROLLED && column == columnSizes.getColumnCount() - 1) {
                    width += TableViewStyles.getTrailingPadding();
                }
                cell.getLayoutParams().width = width;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View cell = resizingColumn < 0 ? null : getColumnView(resizingColumn);
        if (cell != null) {
            handlePaint.setColor(TableViewStyles.getHeaderPinchColor());
            canvas.drawRect(cell.getRight() - 2, 0, cell.getRight() + 2, handleHeight, handlePaint);
        }
    }

    private int firstColumn() {
        return columnPane == TableViewStyles.ColumnPane.FIXED ? 0 : columnSizes.getFixedColumnCount();
    }

    private int paneColumnCount() {
        return columnPane == TableViewStyles.ColumnPane.FIXED
                ? columnSizes.getFixedColumnCount()
                : columnSizes.getColumnCount() - columnSizes.getFixedColumnCount();
    }

    /**
     * The index-th child that is not a separator, or null.
     */
    private View getColumnView(int index) {
        int found = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!TableViewStyles.isSeparator(child)) {
                if (found == index) {
                    return child;
                }
                found++;
            }
        }
        return null;
    }
}
