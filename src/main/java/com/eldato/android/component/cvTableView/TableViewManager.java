/*
 * Lays out a two-pane table: a header and list for the first N "fixed" columns on the left, and a
 * horizontally scrolling header and list for the rest, with both panes sized from one shared
 * ColumnSizes. The constructor creates the sizes and binds the views. refreshLayout then rebuilds
 * every header cell, recording each column's width in columnBoundaries, and syncColumnLayout
 * places both panes using the fixed-pane width and the scroll offsets before it tells both list
 * adapters to redraw. Touches on one list are passed to the other list. A pinch sequence resizes
 * the column under the first finger: beginColumnResize, then onPinchScale or onPinchZoom, then
 * onResizeEnd. A double tap on the scrolled header fits a column to its content.
 */
package com.eldato.android.component.cvTableView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.eldato.android.AlignmentUtil;
import com.eldato.android.fragment.ListPanel;
import com.eldato.android.v2.R;
import com.eldato.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TableViewManager {

    private ListPanel tableModel;
    private List<String> columnTitles;
    private ColumnSizes columnSizes;
    /**
     * Both values start at zero until a header has been laid out; setScrollOffsets replaces the
     * whole object rather than changing its fields.
     */
    private Offsets scrollOffsets = new Offsets(0, 0);
    private GestureDetector gestureDetector;

    private View tableLayout, noDataView;
    private LinkedListView fixedColumnsList, scrolledColumnsList;
    private LinkedHorizontalScrollView columnsScrollView, headerScrollView;
    private HeadingLayout fixedHeader, scrolledHeader;

    /**
     * Rebuilt from scratch by populateFixedColumns, then extended by populateScrolledHeader, so it
     * holds one width per column: fixed columns first, then scrolled ones.
     */
    private List<Integer> columnBoundaries;
    /**
     * Once sizesReady is true, header cells take their stored widths without being measured again.
     * touchFocusHeld makes focus be requested once per gesture. rowsLoaded lets
     * applyMeasuredWidths take effect only once.
     */
    private boolean sizesReady, touchFocusHeld, rowsLoaded;
    /**
     * resizingColumn holds an absolute column index, or -1 when no resize is running;
     * lastTotalWidth is the fixed-pane width seen at the last growth of a column.
     */
    private int resizingColumn = -1, lastTotalWidth;




    /* Public API */

    public TableViewManager(ListPanel tableModel, List<String> columnTitles, int fixedColumnCount, View rootView) {
        this.tableModel = tableModel;
        this.columnTitles = columnTitles;
        // ColumnSizes must exist before bindViews, because the headers are bound to it there.
        this.columnSizes = new ColumnSizes(this.columnTitles.size(), fixedColumnCount);
        bindViews(rootView);
    }

    public Context getContext() { return this.tableModel.getActivity(); }
    public ListPanel getModel() { return this.tableModel; }
    public ColumnSizes getColumnSizes() { return this.columnSizes; }
    /**
     * Only a real change rebuilds the header cells, since refreshLayout recreates every one of
     * them.
     */
    public void setFixedColumnCount(int fixedColumnCount) {
        if (fixedColumnCount != columnSizes.getFixedColumnCount()) {
            this.columnSizes.setFixedColumnCount(fixedColumnCount);
            refreshLayout();
        }
    }
    public LinkedListView getFixedColumnsList() { return this.fixedColumnsList; }
    public boolean isResizing() { return resizingColumn > -1; }
    public Offsets getScrollOffsets() { return this.scrollOffsets; }
    public void setScrollOffsets(int bottomPadding, int topOffset) {
        this.scrollOffsets = new Offsets(bottomPadding, topOffset);
        refreshLayout();
    }
    public LinkedListView getScrolledColumnsList() { return this.scrolledColumnsList; }

    /**
     * Finds the panes under rootView, links each list and scroll view to its peer, and schedules
     * the header-height offsets; it assumes the layout contains every referenced id.
     */
    public void bindViews(View rootView) {
        tableLayout = rootView.findViewById(R.id.cTableLayout);
        fixedHeader = (HeadingLayout) rootView.findViewById(R.id.cFixedHeaderLL);
        headerScrollView = (LinkedHorizontalScrollView) rootView.findViewById(R.id.cScrolledHeaderSV);
        scrolledHeader = (HeadingLayout) rootView.findViewById(R.id.cScrolledHeaderLL);
        fixedColumnsList = (LinkedListView) rootView.findViewById(R.id.cFixedColumnsLV);
        fixedColumnsList.setType("FIXED");
        columnsScrollView = (LinkedHorizontalScrollView) rootView.findViewById(R.id.cScrolledColumnsSV);
        scrolledColumnsList = (LinkedListView) rootView.findViewById(R.id.cScrolledColumnsLV);
        scrolledColumnsList.setType("SCROLLED");
        noDataView = rootView.findViewById(R.id.cNoDataText);

        fixedColumnsList.setTableViewManager(this);
        scrolledColumnsList.setTableViewManager(this);

        // The header and body scroll views are linked in both directions.
        headerScrollView.linkTo(columnsScrollView);
        columnsScrollView.linkTo(headerScrollView);

        fixedColumnsList.setFocusableInTouchMode(true);
        scrolledColumnsList.setFocusableInTouchMode(true);

        fixedHeader.bindColumnSizes(columnSizes, TableViewStyles.ColumnPane.FIXED);
        scrolledHeader.bindColumnSizes(columnSizes, TableViewStyles.ColumnPane.SCROLLED);

        headerScrollView.setHorizontalScrollBarEnabled(false);

        // The detector is attached only to the header scroll view, so double taps on the list
        // bodies are not seen here.
        gestureDetector = new GestureDetector(new DoubleTapListener());

        // hook up detectors
        View.OnTouchListener detector = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        headerScrollView.setOnTouchListener(detector);
        // This first layout runs with zero offsets; the listeners below correct them after the
        // headers have a height.
        refreshLayout();

        // set initial scroll offsets
        scrolledHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Update the UI
                int height = scrolledHeader.getHeight();
                if (height != 0) {
                    setScrollOffsets(height, (int) scrolledHeader.getY() + scrolledHeader.getHeight());
                }
                // Unregister listener
                scrolledHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        fixedHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Update the UI
                int height = fixedHeader.getHeight();
                if (height != 0) {
                    setScrollOffsets(height, (int) fixedHeader.getY() + fixedHeader.getHeight());
                }

                // Unregister listener
                fixedHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * The stepped value always differs from the current count, so each call rebuilds the layout.
     */
    public void stepFixedColumnCount(boolean isIncrement) {
        if (isIncrement) {
            setFixedColumnCount(columnSizes.getFixedColumnCount() + 1);
        } else {
            setFixedColumnCount(columnSizes.getFixedColumnCount() - 1);
        }
    }
    /**
     * If the adapter has not measured any rows yet (an empty list), rowsLoaded stays false and a
     * later call tries again.
     */
    public void applyMeasuredWidths(TableColumnAdapter contentAdapter) {
        if (!rowsLoaded) {
            List<Integer> measuredWidths = contentAdapter.getMeasuredWidths();
            if (measuredWidths.size() > 0) {
                rowsLoaded = true;
                // sizesReady is set after the widths are stored, so later rebuilds reuse them;
                // requestLayout on both headers picks up the new widths.
                columnSizes.setMeasuredWidths(columnBoundaries, measuredWidths);
                sizesReady = true;
                fixedHeader.requestLayout();
                scrolledHeader.requestLayout();
                syncColumnLayout();
            }
        }
    }
    public void fitColumnToContent(int columnIndex) {
        // The width comes from the scrolled list's adapter, whichever pane the column is in.
        int fitWidth = ((TableColumnAdapter) scrolledColumnsList.getAdapter()).getContentWidth(columnIndex);
        columnSizes.setColumnWidth(columnIndex, fitWidth);
        syncColumnLayout();
    }
    public void setNoDataVisible(boolean visible) {
        if (visible) {
            // INVISIBLE, not GONE, so the lists keep their layout space while the no-data text
            // shows.
            fixedColumnsList.setVisibility(View.INVISIBLE);
            scrolledColumnsList.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            fixedColumnsList.setVisibility(View.VISIBLE);
            scrolledColumnsList.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
    }




    /* Inteface methods */

    private void refreshLayout() {
        // The header cells must be recreated first, so that syncColumnLayout sees the current
        // fixed-column widths.
        rebuildColumns();
        syncColumnLayout();
    }

    public void onAttachListView(ListView listView) {
    }


    /**
     * The first ACTION_DOWN of a gesture focuses the sender, and only a focused sender passes the
     * event to its peer. If the peer's own touch handling calls back here, the peer is not focused
     * and sends nothing back. Always returns true.
     */
    public boolean forwardTouchToPeer(View sender, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchFocusHeld) {
            sender.requestFocus();
            touchFocusHeld = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchFocusHeld = false;
        }
        if (sender == fixedColumnsList && sender.isFocused()) {
            scrolledColumnsList.dispatchTouchEvent(event);
        } else if (sender == scrolledColumnsList && sender.isFocused()) {
            fixedColumnsList.dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * Converts the absolute index to the pane's own index, e.g. with 2 fixed columns, column 3 is
     * index 1 in the scrolled header. The lists are then enabled again and laid out.
     */
    public void onResizeEnd(ListPanel.ScrollMode scrollMode) {
        if (resizingColumn < columnSizes.getFixedColumnCount()) {
            fixedHeader.endColumnResize(resizingColumn);
        } else {
            scrolledHeader.endColumnResize(resizingColumn - columnSizes.getFixedColumnCount());
        }
        resizingColumn = -1;
        fixedColumnsList.setCvEnabled(true);
        scrolledColumnsList.setCvEnabled(true);
        syncColumnLayout();
    }

    /**
     * Acts only during a resize; the scroll mode and finger positions are not used.
     */
    public void onPinchScale(ListPanel.ScrollMode scrollMode, Point fingerA, Point fingerB, double scale) {
        if (resizingColumn != -1) {
            columnSizes.scaleColumn(resizingColumn, scale);
        }
    }

    public void onPinchZoom(ListPanel.ScrollMode scrollMode, Point fingerA, Point fingerB, double scale) {
        if (resizingColumn != -1) {
            columnSizes.zoomColumn(resizingColumn, scale);
        }
    }

    /**
     * fingerA is turned into a table-wide x, e.g. in SCROLLED mode with a fixed width of 200, x 30
     * becomes 230. The resize handle spans the list height plus the bottom padding, and both lists
     * are disabled until onResizeEnd.
     */
    public void beginColumnResize(ListPanel.ScrollMode scrollMode, Point fingerA, Point fingerB) {
        Point point = adjustForPane(scrollMode, fingerA);
        Integer columnIndex = columnAtX(point.x);
        if (columnIndex != null) {
            resizingColumn = columnIndex;
            int handleHeight = scrolledColumnsList.getMeasuredHeight() + getScrollOffsets().bottomPadding;
            if (columnIndex < columnSizes.getFixedColumnCount()) {
                fixedHeader.beginColumnResize(columnIndex, handleHeight);
            } else {
                scrolledHeader.beginColumnResize(columnIndex - columnSizes.getFixedColumnCount(), handleHeight);
            }
            fixedColumnsList.setCvEnabled(false);
            scrolledColumnsList.setCvEnabled(false);
        }
    }

    public int sizeColumnView(View columnView, int index, boolean measureOnly) {
        return sizeColumnViewAndRefresh(columnView, index, measureOnly, true);
    }

    /**
     * Columns only ever grow here: a measured width larger than the stored one replaces it, and a
     * smaller one is ignored. An index past the sized columns throws. When measureOnly is true, no
     * measuring is done and the view simply gets the stored width.
     */
    public int sizeColumnViewAndRefresh(View columnView, int index, boolean measureOnly, boolean shouldRefresh) {

        if (index >= columnSizes.getSizedColumnCount()) { throw new RuntimeException("Timing issue with sizeForColumn"); }
        if (!measureOnly) {
            columnView.measure(columnSizes.getColumnWidth(index), 0);
            int measuredWidth = columnView.getMeasuredWidth();
            if (measuredWidth > columnSizes.getColumnWidth(index)) {
                columnSizes.setColumnWidth(index, measuredWidth);
                // totalColumnsWidth counts only fixed columns, so growing a scrolled column never
                // triggers a sync. lastTotalWidth is updated even when shouldRefresh is false.
                // Example: fixed column 0 stored at 100 and measured at 140 grows the fixed pane
                // by 40.
                int totalWidth = totalColumnsWidth();
                if (totalWidth != lastTotalWidth) {
                    if (shouldRefresh) {
                        syncColumnLayout();
                    }
                    lastTotalWidth = totalWidth;
                }
            }
        }
        // The layout is requested only when the width really changes, which avoids extra layout
        // passes for rows that are already right.
        if (columnView.getLayoutParams().width != columnSizes.getColumnWidth(index)) {
            columnView.getLayoutParams().width = columnSizes.getColumnWidth(index);
            columnView.requestLayout();
        }
        return columnSizes.getColumnWidth(index);
    }



    /* Internal Methods */

    private void populateFixedColumns() {
        // Column widths are collected again from column 0 on every rebuild.
        columnBoundaries = new ArrayList<Integer>();
        fixedHeader.removeAllViews();
        for (int i = 0; i < columnSizes.getFixedColumnCount(); i++) {
            final ColumnDef column = tableModel.getRecords().getSortOrder().get(i);

            boolean last = (i == (columnSizes.getFixedColumnCount() - 1));
            HeaderCell view = new HeaderCell(getContext(), this, last, true, columnTitles.get(i));
            TableViewStyles.styleHeaderCell(view, column);
            // shouldRefresh is false so that no sync runs halfway through a rebuild; refreshLayout
            // syncs once afterward.
            columnBoundaries.add(sizeColumnViewAndRefresh(view, i, sizesReady, false));
            final String title = columnTitles.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getModel().onHeaderClicked(column.getName());
                }
            });

            fixedHeader.addView(view);
            fixedHeader.addView(TableViewStyles.newSeparatorViewWithBackground(getContext(), true));
        }
        // With no fixed columns, a 5px placeholder matches the 5px minimum in totalColumnsWidth.
        if (columnSizes.getFixedColumnCount() == 0) {
            TextView view = TableViewStyles.newHeaderView(getContext());
            fixedHeader.addView(view);
            view.setBackgroundDrawable(TableViewStyles.getHeaderBackground());
            view.getLayoutParams().width = 5;
        }

        // When every column is fixed, a spacer cell fills the rest of the header row.
        if (columnSizes.getColumnCount() == columnSizes.getFixedColumnCount()) {
            TextView spacerView = TableViewStyles.newTextCell(getContext());
            spacerView.setBackgroundDrawable(TableViewStyles.getHeaderBackground());
            fixedHeader.addView(spacerView);
        }
    }

    /**
     * Starts at the first non-fixed column. Only that first scrolled column gets a HeaderCell,
     * which beginColumnResize can drive; the others are plain text cells.
     */
    private void populateScrolledHeader() {
        int i = columnSizes.getFixedColumnCount();
        boolean hasScrolledColumns = false;
        scrolledHeader.removeAllViews();
        for (; i < columnTitles.size(); i++) {
            final ColumnDef column = tableModel.getRecords().getSortOrder().get(i);
            View view;
            if (i ==  columnSizes.getFixedColumnCount()) {
                view = new HeaderCell(getContext(), this, true, false, columnTitles.get(i));
                TableViewStyles.styleHeaderCell((HeaderCell) view, column);
            } else {
                TextView textView = TableViewStyles.newTextCell(getContext());
                view = textView;
                textView.setText(columnTitles.get(i));
                textView.setTextColor(TableViewStyles.getHeaderTextColor());
                AlignmentUtil.applyAlignment(((TextView) view), column.getPropertyDef());
            }
            final String title = columnTitles.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getModel().onHeaderClicked(column.getName());
                }
            });
            columnBoundaries.add(sizeColumnViewAndRefresh(view, i, sizesReady, false));
            // The padding is added after the width is recorded, so columnBoundaries keeps the
            // column's own width.
            if (i == (columnTitles.size() - 1)) {  // expand the last cell for everything
                view.getLayoutParams().width += TableViewStyles.getTrailingPadding();
            }
            view.setBackgroundDrawable(TableViewStyles.getHeaderBackground());
            scrolledHeader.addView(view);
            // Separators go between cells, not after the last one.
            if (i != (columnTitles.size() - 1)) {
                scrolledHeader.addView(TableViewStyles.newSeparatorViewWithBackground(getContext(), true));
            }
            hasScrolledColumns = true;
        }
        // The spacer is added only when at least one scrolled column was built.
        if (hasScrolledColumns) {
            TextView spacerView = TableViewStyles.newTextCell(getContext());
            spacerView.setBackgroundDrawable(TableViewStyles.getHeaderBackground());
            scrolledHeader.addView(spacerView);
        }
    }

    /**
     * Sizes the fixed list to the fixed-column total, then moves both panes down by topOffset and
     * pads their bottoms. The scroll view sits at x = fixedWidth with an equal right padding. The
     * free width uses the fixed list's current width, e.g. a table 1000 wide with a 300-wide list
     * gives 700.
     */
    private void syncColumnLayout() {

        int fixedWidth = totalColumnsWidth();
        fixedColumnsList.getLayoutParams().width = fixedWidth;
        fixedColumnsList.requestLayout();
        int scrolledWidth = tableLayout.getWidth() - fixedColumnsList.getWidth();
        if (columnsScrollView.getLayoutParams().width < scrolledWidth) {
            columnsScrollView.setMinimumWidth(scrolledWidth);
        }
        fixedColumnsList.setY(getScrollOffsets().topOffset);
        fixedColumnsList.setPadding(0,0,0,getScrollOffsets().bottomPadding);
        columnsScrollView.setY(getScrollOffsets().topOffset);
        columnsScrollView.setX(fixedWidth);
        columnsScrollView.setPadding(0,0,fixedWidth,getScrollOffsets().bottomPadding);
        noDataView.setY(getScrollOffsets().topOffset);

        // Notifies the attached observers that the underlying data has been changed
        // and any View reflecting the data set should refresh itself.

        if (fixedColumnsList.getAdapter() instanceof TableColumnAdapter) {
            ((TableColumnAdapter) fixedColumnsList.getAdapter()).notifyDataSetChanged();
        }
        if (scrolledColumnsList.getAdapter() instanceof TableColumnAdapter) {
            ((TableColumnAdapter) scrolledColumnsList.getAdapter()).notifyDataSetChanged();
        }
    }

    private int totalColumnsWidth() {
        // Example: fixed widths 100 and 80 give 2*2 + 180 = 184; with no fixed columns the sum is
        // 0, which becomes 5.
        int width = columnSizes.getFixedColumnCount() * 2;  // account for separarator width
        for (int i = 0; i < columnSizes.getFixedColumnCount(); i++) {
            width += columnSizes.getColumnWidth(i);
        }
        return Math.max(5, width); // ensure constraints never drop below 5
    }

    /**
     * Walks the cumulative right edges, each column plus its 2px separator, and returns the first
     * edge past x. With widths 100 and 80 the edges are 102 and 184, so x 150 gives column 1 and x
     * 184 or more gives null.
     */
    private Integer columnAtX(int x) {
        int boundary = 0;
        Integer ret = null;
        for (int i = 0; i < columnSizes.getColumnCount(); i++) {
            boundary += columnSizes.getColumnWidth(i) + 2;  // account for separarator width
            if (boundary > x) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private Point adjustForPane(ListPanel.ScrollMode scrollMode, Point point) {
        // Only the fixed-pane width is added; the body's horizontal scroll position is not
        // included here.
        return scrollMode == ListPanel.ScrollMode.SCROLLED ? new Point(point.x + totalColumnsWidth(), point.y) : point;
    }

    private void rebuildColumns() {

        populateFixedColumns();
        if (columnTitles.size() > columnSizes.getFixedColumnCount()) {
            populateScrolledHeader();
        }
    }



    /* Inner Classes */

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Notified of a double-tap event.
         *
         * @param e The motion event that occurred during the double-tap event.
         * @return True if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Turns a tap in the scrolled header into a table-wide x by adding the fixed-column
            // width and the body's horizontal scroll. It returns false, so the tap is reported as
            // not consumed.
            int x = columnSizes.getFixedColumnsWidth() + ((int) e.getX()) + columnsScrollView.getScrollX();
            Integer columnIndex = columnAtX(x);
            if (columnIndex != null) {
                fitColumnToContent(columnIndex);
            }
            return false;
        }
    }

    /**
     * bottomPadding is the header height and topOffset is the header's bottom edge, as set by the
     * layout listeners in bindViews.
     */
    private class Offsets {

        private Offsets(int bottomPadding, int topOffset) {
            this.bottomPadding = bottomPadding;
            this.topOffset = topOffset;
        }

        int bottomPadding;
        int topOffset;

    }

}
