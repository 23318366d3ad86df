package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Details pane definition whose cell grid is parsed from the "rows" member.
 */
public class DetailsDef extends PaneDef {

    private String cancelButtonText;
    private String commitButtonText;
    private boolean editable;
    private String focusPropertyName;
    private String overrideGML;
    private List<List<CellValueList>> rows;

    DetailsDef(c_2 jsonObjectValue) throws b_2 {
        super(jsonObjectValue);
        // setName stores the cancel button text and setTitle stores the commit button text, not a
        // name or title.
        setName(jsonObjectValue.h("cancelButtonText"));
        setTitle(jsonObjectValue.h("commitButtonText"));
        setEditable(jsonObjectValue.b("editable"));
        if (jsonObjectValue.i("focusPropertyName")) {
            setFocusPropertyName(jsonObjectValue.h("focusPropertyName"));
        }
        if (jsonObjectValue.i("overrideGML")) {
            setOverrideGML(jsonObjectValue.h("overrideGML"));
        }
        final c_2 jsonRows = jsonObjectValue.f("rows");
        final String rowsListType = jsonRows.h("WS_LTYPE");
        // The list type must match exactly; anything else throws IllegalArgumentException before
        // any row is parsed.
        if (!rowsListType.equals("List<WSCellDef>")) {
            throw new IllegalArgumentException(
                "Expected list type of List<WSCellDef>: " + rowsListType);
        }
        final a_2 jsonRowsValues = jsonRows.e("values");
        // Lists are presized to the JSON array lengths, and each inner list holds one row's cells
        // in order.
        final List<List<CellValueList>> rows = new ArrayList<>(jsonRowsValues.a());
        for (int i = 0; i < jsonRowsValues.a(); i++) {
            final a_2 jsonRow = jsonRowsValues.b(i);
            final List<CellValueList> row = new ArrayList<>(jsonRow.a());
            for (int j = 0; j < jsonRow.a(); j++) {
                row.add(new CellValueList(jsonRow.c(j)));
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

    /**
     * Only the outer list is wrapped as unmodifiable; the inner row lists stay modifiable
     * ArrayLists.
     */
    private void setRows(List<List<CellValueList>> cellValues) {
        this.rows = Collections.unmodifiableList(cellValues);
    }
}
