/*
 * Holds a page-able list of Rows for a dialog response, converting query records into Rows against
 * the current RecordDef. setDefinition must be called before rows are set or appended, since each
 * Row reads its definition. setRows must run before appendRows, because rows stays null until
 * then. hasMore records whether further records are available after the ones held.
 */
package com.app.core.format;

import com.eldato.model.ColumnDef;
import com.eldato.model.DialogResponse;
import com.eldato.model.QueryRecord;

import java.util.ArrayList;
import java.util.List;

public class RowSet extends RecordBase {

    private List<ColumnDef> sortOrder;
    private PropertySet properties2;
    private int pageSize = 20;
    private RecordDef definition;
    private List<Row> rows;
    private boolean replaceRows = true;
    private boolean hasMore = false;

    public RowSet(DialogResponse response) {
        super(response);
    }

    /**
     * hasMore is updated even for an empty batch; new rows go after the existing ones.
     */
    public void appendRows(List<QueryRecord> queryRecords, boolean hasMore) {

        this.hasMore = hasMore;

        if (queryRecords.size() > 0)
            this.rows.addAll(toRows(queryRecords));

    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<QueryRecord> queryRecords, boolean replaceRows, boolean hasMore) {

        this.replaceRows = replaceRows;
        this.hasMore = hasMore;
        this.rows = toRows(queryRecords);

    }

    /**
     * Zero until setRows has run.
     */
    public int getRowCount() {
        return getRows() != null ? getRows().size() : 0;
    }

    public List<ColumnDef> getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(List<ColumnDef> sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public PropertySet getProperties2() {
        return properties2;
    }

    public RecordDef getDefinition() {
        return definition;
    }

    public void setDefinition(RecordDef definition) {
        this.definition = definition;
    }

    private List<Row> toRows(List<QueryRecord> queryRecords) {

        List<Row> rowSet = new ArrayList<>(queryRecords.size());

        for (QueryRecord queryRecord : queryRecords) {
            rowSet.add(new Row(getDefinition(), queryRecord));
        }

        return rowSet;

    }

}
