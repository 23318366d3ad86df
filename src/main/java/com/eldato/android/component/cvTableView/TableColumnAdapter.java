package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.core.format.CellAttributes;
import com.app.core.format.RowSet;
import com.eldato.android.SelectableListAdapter;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.gml.StringProperty;
import com.eldato.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one table pane: each row holds a cell for every column of the pane, each followed by a
 * separator, and the TableViewManager sizes the cells to the column widths. The fixed pane's
 * adapter has the scrolled pane's adapter as its peer: it alone fetches further rows, and it
 * refreshes the peer with itself, so both lists always hold the same rows.
 */
public class TableColumnAdapter extends SelectableListAdapter {

    private TableViewManager tableViewManager;
    private TableColumnAdapter peer;
    private TableViewStyles.ColumnPane columnPane;
    /**
     * Alternating row colors; used only when exactly two are given.
     */
    private StringProperty[] columns;

    public TableColumnAdapter(Context context, RowSet dataSource, TableViewManager tableViewManager, ListView target,
                              TableColumnAdapter peer, TableViewStyles.ColumnPane columnPane, AsyncImageLoader imageLoader) {
        super(context, dataSource, target, imageLoader);
        this.tableViewManager = tableViewManager;
        this.peer = peer;
        this.columnPane = columnPane;
    }

    public void setColumns(StringProperty[] columns) {
        this.columns = columns;
    }

    @Override
    public void refreshUi() {
        super.refreshUi();
        if (peer != null) {
            peer.refreshUi();
            tableViewManager.applyMeasuredWidths(this);
            // The no-data text replaces the rows only while a loaded list has none.
            tableViewManager.setNoDataVisible(getDataSource().isChanged() && getDataSource().getRowCount() == 0);
        }
    }

    /**
     * The content width of every column, in column order, or an empty list while no row is
     * loaded.
     */
    public List<Integer> getMeasuredWidths() {
        List<Integer> widths = new ArrayList<Integer>();
        if (getDataSource().getRowCount() > 0) {
            for (int i = 0; i < tableViewManager.getColumnSizes().getColumnCount(); i++) {
                widths.add(getContentWidth(i));
            }
        }
        return widths;
    }

    /**
     * The width of the column's widest cell over the loaded rows.
     */
    public int getContentWidth(int columnIndex) {
        TextView cell = TableViewStyles.newTextCell(getContext());
        ColumnDef column = getDataSource().getSortOrder().get(columnIndex);
        int width = 0;
        for (int row = 0; row < getDataSource().getRowCount(); row++) {
            cell.setText(createItemText(cell, row, column));
            cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, cell.getMeasuredWidth());
        }
        return width;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int first = columnPane == TableViewStyles.ColumnPane.FIXED ? 0 : tableViewManager.getColumnSizes().getFixedColumnCount();
        int count = columnPane == TableViewStyles.ColumnPane.FIXED
                ? tableViewManager.getColumnSizes().getFixedColumnCount()
                : tableViewManager.getColumnSizes().getColumnCount() - first;

        // A recycled row is reused only when it has a cell and a separator for each column.
        LinearLayout row;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == count * 2) {
            row = (LinearLayout) convertView;
        } else {
            row = TableViewStyles.newRowLayout(getContext(), TableViewStyles.MIN_HEADER_HEIGHT);
            for (int i = 0; i < count; i++) {
                row.addView(TableViewStyles.newTextCell(getContext()));
                row.addView(TableViewStyles.newSeparatorView(getContext()));
            }
        }

        for (int i = 0; i < count; i++) {
            TextView cell = (TextView) row.getChildAt(i * 2);
            getImageLoader().releaseHolder(cell);
            cell.setText(createItemText(cell, position, getDataSource().getSortOrder().get(first + i)));
            tableViewManager.sizeColumnView(cell, first + i, false);
        }

        if (columns != null && columns.length == 2) {
            StringProperty color = columns[position % 2];
            row.setBackgroundColor(color != null ? CellAttributes.toColor(color.getValue()) : 0);
        } else {
            row.setBackgroundColor(0);
        }
        highlightIfSelected(position, row);

        if (peer != null) {
            loadMoreIfNeeded(position);
        }
        return row;
    }
}
