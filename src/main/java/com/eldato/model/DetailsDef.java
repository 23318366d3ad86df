/*
 * Parses a details pane definition on top of the common PaneDef fields. The two button texts and
 * the editable flag are required, and the focus property and override text are optional. The rows
 * must arrive as a list typed List<WSCellDef>. Each row is itself a JSON array whose entries
 * become CellValueList objects, which gives a two-level list of rows and cells.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailsDef extends PaneDef {

    private String cancelButtonText;
    private String commitButtonText;
    private boolean editable;
    private String focusPropertyName;
    private String overrideGML;
    private List<List<CellValueList>> rows;

    DetailsDef(JSONObject jsonObjectValue) throws JSONException {
        super(jsonObjectValue);
        // Here setName stores the cancel button text and setTitle stores the commit button text;
        // getString throws JSONException when either key is missing.
        setName(jsonObjectValue.getString("cancelButtonText"));
        setTitle(jsonObjectValue.getString("commitButtonText"));
        setEditable(jsonObjectValue.getBoolean("editable"));
        if (jsonObjectValue.has("focusPropertyName")) {
            setFocusPropertyName(jsonObjectValue.getString("focusPropertyName"));
        }
        if (jsonObjectValue.has("overrideGML")) {
            setOverrideGML(jsonObjectValue.getString("overrideGML"));
        }
        final JSONObject jsonRows = jsonObjectValue.getJSONObject("rows");
        final String rowsListType = jsonRows.getString("WS_LTYPE");
        // Any other WS_LTYPE is rejected with IllegalArgumentException before a single cell is
        // read.
        if (!rowsListType.equals("List<WSCellDef>")) {
            throw new IllegalArgumentException(
                "Expected list type of List<WSCellDef>: " + rowsListType);
        }
        final JSONArray jsonRowsValues = jsonRows.getJSONArray("values");
        final List<List<CellValueList>> rows = new ArrayList<>(jsonRowsValues.length());
        // Row order and cell order follow the JSON arrays; a row entry that is not an array, or a
        // cell that is not an object, makes getJSONArray or getJSONObject throw JSONException.
        for (int i = 0; i < jsonRowsValues.length(); i++) {
            final JSONArray jsonRow = jsonRowsValues.getJSONArray(i);
            final List<CellValueList> row = new ArrayList<>(jsonRow.length());
            for (int j = 0; j < jsonRow.length(); j++) {
                row.add(new CellValueList(jsonRow.getJSONObject(j)));
            }
            rows.add(row);
        }
        setRows(rows);
    }

    public final String getCancelButtonText() {
        return cancelButtonText;
    }

    private void setName(String name) {
        this.cancelButtonText = name;
    }

    public final String getCommitButtonText() {
        return commitButtonText;
    }

    private void setTitle(String title) {
        this.commitButtonText = title;
    }

    public final boolean isEditable() {
        return this.editable;
    }

    private void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    public final List<List<CellValueList>> getRows() {
        return this.rows;
    }

    public String getFocusPropertyName() {
        return focusPropertyName;
    }

    private void setFocusPropertyName(String focusPropertyName) {
        this.focusPropertyName = focusPropertyName;
    }

    public String getOverrideGML() {
        return this.overrideGML;
    }

    private void setOverrideGML(String overrideGML) {
        this.overrideGML = overrideGML;
    }

    private void setRows(List<List<CellValueList>> cellValues) {
        // Only the outer list is made unmodifiable; each inner row is still the ArrayList built in
        // the constructor.
        this.rows = Collections.unmodifiableList(cellValues);
    }
}
