/*
 * Controller for a query row set served by the branding query service: it opens the query dialog
 * once, runs searches that may redirect to a new dialog, and loads rows in pages. Paging starts
 * from the id of the last loaded row. Each query result replaces the record definition and either
 * replaces or extends the rows, and end of data is the inverse of the result's hasMore flag. Every
 * response passes through the context's handleResponse before the row set changes.
 */
package com.b.app.binding;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ServiceLocator;
import com.app.core.format.Row;
import com.app.core.format.RecordDef;
import com.app.core.format.RowSet;
import com.client.app.core.control.dialog.LegacyListModel;
import org.json.JSONException;
import com.eldato.model.ActionResult;
import com.eldato.model.ColumnDefList;
import com.eldato.model.MenuDef;
import com.eldato.model.MenuDefList;
import com.eldato.model.QueryRecordDefResult;
import com.eldato.model.QueryResult;
import com.eldato.model.QueryResult2;
import com.eldato.model.QueryService;

import java.io.IOException;
import java.util.ArrayList;

public class QueryController extends BaseController {

    /**
     * Column definitions delivered with the result set the sort order, and the first menu
     * definition, if any, becomes the root menu.
     */
    public QueryController(LegacyListModel context, RowSet queryState, QueryResult queryResult) throws ClientException {
        super(context, queryState);
        ColumnDefList colDefListResult = queryResult.getActiveColumnDefsResult();
        if (colDefListResult != null) {
            getContext().handleResponse(colDefListResult, getObjectId());
            getQueryState().setSortOrder(colDefListResult.getColumns());
        }
        MenuDefList newMenuDefs = queryResult.getMenuDefsResult();
        if (newMenuDefs != null) {
            getContext().handleResponse(newMenuDefs, getObjectId());
            if (newMenuDefs.getMenuDefs().size() != 0)
                getQueryState().setRoot((MenuDef) newMenuDefs.getMenuDefs().get(0));
        }
    }

    /**
     * Uses the changed flag as the opened marker, so openDialog is sent once per model; runSearch
     * and searchWith do not call this.
     */
    public void ensureLoaded() throws ClientException, JSONException, IOException {
        if (!getModel().isChanged()) {
            getContext().handleResponse(ServiceLocator.getInstance().getBrandingService().openDialog(getObjectId()), getObjectId());
            getQueryState().setChanged(true);
        }
    }

    public RowSet getQueryState() {
        return (RowSet) getModel();
    }

    public void runSearch() throws ClientException, JSONException, IOException {
        // Runs searchQuery with an empty argument list; a redirection opens and runs a dialog
        // keyed by this query's source.
        ActionResult actionResult = ServiceLocator.getInstance().getBrandingService().performAction(getObjectId(), "searchQuery", new ArrayList());
        getContext().handleResponse(actionResult, getObjectId());
        if (actionResult.getRedirection() != null) {
            LegacyListModel dialogContext = ClientApplication.getInstance().getContext().openDialog(actionResult.getRedirection(), ClientApplication.keyOf(getModel().getSource()));
            ClientApplication.getInstance().runDialog(dialogContext);
        }
    }

    /**
     * Same as runSearch, except that parameter is passed on to the opened dialog.
     */
    public void searchWith(Object parameter) throws ClientException, JSONException, IOException {
        ActionResult actionResult = ServiceLocator.getInstance().getBrandingService().performAction(getObjectId(), "searchQuery", new ArrayList());
        getContext().handleResponse(actionResult, getObjectId());
        if (actionResult.getRedirection() != null) {
            LegacyListModel dialogContext = ClientApplication.getInstance().getContext().openDialog(actionResult.getRedirection(), ClientApplication.keyOf(getModel().getSource()), parameter);
            ClientApplication.getInstance().runDialog(dialogContext);
        }
    }

    public void navigate(int dir) throws ClientException, JSONException, IOException {
        fetchPage(dir, getQueryState().getPageSize());
    }

    // dir 1 appends the next page after the last loaded row; any other value reloads from the start
    public void fetchPage(int dir, int chunkSize) throws ClientException, JSONException, IOException {
        String lastRowId = null;
        ensureLoaded();
        // Example: with 50 rows loaded, dir 1 and chunkSize 50, the query starts from the 50th
        // row's id and its rows are appended. dir 0 sends a null start id and replaces the rows.
        // An empty but non-null row list with dir 1 queries from the start and appends.
        if (getQueryState().getRows() != null && getQueryState().getRows().size() != 0 && dir == 1) {
            int lastRowIndex = getQueryState().getRows().size() - 1;
            Row row = (Row) getQueryState().getRows().get(lastRowIndex);
            lastRowId = row.getRowId();
        }
        QueryResult2 queryResult = ServiceLocator.getInstance().getBrandingService().query(getQueryState().getSource(), chunkSize, "FORWARD", lastRowId);
        getContext().handleResponse(queryResult, getObjectId());
        boolean endOfData = queryResult.isHasMore() ? false : true;
        getQueryState().setDefinition(new RecordDef(queryResult.getQueryRecordDef()));
        if (getQueryState().getRows() == null || dir != 1) {
            getQueryState().setRows(queryResult.getQueryRecords(), true, endOfData);
        } else {
            getQueryState().appendRows(queryResult.getQueryRecords(), endOfData);
        }
    }

    public void seekTo(String objectId) throws ClientException, JSONException, IOException {
        ensureLoaded();
        // Requests up to 99999999 rows forward from objectId in one call, and appends them to any
        // existing rows without clearing earlier ones.
        QueryResult2 queryResult = ServiceLocator.getInstance().getBrandingService().query(getQueryState().getSource(), 99999999, "FORWARD", objectId);
        getContext().handleResponse(queryResult, getObjectId());
        boolean endOfData = queryResult.isHasMore() ? false : true;
        getQueryState().setDefinition(new RecordDef(queryResult.getQueryRecordDef()));
        if (getQueryState().getRows() == null) {
            getQueryState().setRows(queryResult.getQueryRecords(), true, endOfData);
        } else {
            getQueryState().appendRows(queryResult.getQueryRecords(), endOfData);
        }
    }

    public void loadPrevious() throws ClientException, JSONException, IOException {
        ensureLoaded();
        QueryService queryService = ServiceLocator.getInstance().getBrandingService();
        // With no properties in the row set, it reloads the first page, since navigate(2) passes a
        // dir other than 1. Otherwise it only refetches the record definition and leaves the rows
        // untouched.
        if (getQueryState().getProperties2() == null || getQueryState().getProperties2().getNames().size() == 0) {
            navigate(2);
        } else {
            QueryRecordDefResult queryRecordDefResult = queryService.fetchQueryRecordDef(getQueryState().getSource());
            getContext().handleResponse(queryRecordDefResult, getObjectId());
            getQueryState().setDefinition(new RecordDef(queryRecordDefResult.getQueryRecordDef()));
        }
    }

}
