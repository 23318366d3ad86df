/*
 * Drives a find-and-sort dialog over a list. For each sortable field, the model's record holds one
 * property named by the field plus _SORT_SEQUENCE and one plus _SORT_DIRECTION. open loads the
 * form, reads display labels for those fields from the pane definition, and refreshes the editor
 * pane. getSortFields and getOrderedSortFields turn the properties into SortItem lists led by a
 * "(no change)" entry, and applySort rewrites the properties and saves them through the pane.
 */
package com.client.app.core.control.dialog;

import android.util.Log;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.model.CellValueDef;
import com.eldato.model.CellValueList;
import com.eldato.model.ComponentRef;
import com.eldato.model.DialogResponse;
import com.eldato.model.FieldDef;
import com.eldato.model.PaneDefResult;
import com.eldato.model.SaveResult;
import com.eldato.model.SortItem;
import com.app.core.ClientException;
import com.b.app.binding.EditorController;
import com.app.core.format.PropertySet;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListSortController extends DialogController {

    public static class SortCriteria {
        public static enum SortDirection {
            ASCENDING, DECSENDING
        }

        public final String name;
        public final SortDirection direction;

        public SortCriteria(String name, SortDirection direction) {
            this.name = name;
            this.direction = direction;
        }
    }

    /**
     * Opaque value given by the creator and only handed back by getPayload.
     */
    private Object payload = null;
    /**
     * Maps a field name to its label; filled during open, and fields without a label fall back to
     * their own name.
     */
    private Map<String, String> descriptions = new HashMap<String, String>();
    private String name;

    public ListSortController(DialogResponse context, String name, Object payload) {
        super(context);
        this.name = name;
        this.payload = payload;
    }

    public ListSortController(DialogResponse context, String name) {
        super(context);
        this.name = name;
        this.payload = null;
    }

    /**
     * Positions refer to the list from getSortFields, whose entry 0 is "(no change)"; an unknown
     * name also yields 0, so looking up a field absent from the record selects "(no change)".
     */
    public int indexOfSortField(String pPropName) {
        int index = 0;
        List<SortItem> list = getSortFields();
        Log.d("desc: ", "---------------------------------------------- " + Integer.toString(list.size()));
        for (SortItem item : list) {
            Log.d("desc: ", "pPropName: " + pPropName +" WSCodeRef.getCode() :"+ item.getKey());
            if (item.getKey() != null && item.getKey().equals(pPropName)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    @Override
    public void open() throws ClientException, JSONException, IOException {
        new EditorController(this, getListModel());
        // The pane is looked up from the child table by this dialog's handle, not taken from the
        // constructor call above.
        EditorController pane = (EditorController) getChildController(getDialogHandle());
        // Must run before the form's first child is read, since it sets the form definition.
        this.ensureOpen();
        ComponentRef ref = getDialogDef().getChildren().get(0);
        PaneDefResult result = ref.getRedirection().getModelDetails().getPaneDefResult();
        handleResponse(result, getDialogHandle());
        loadDescriptions(result);
        pane.refresh();
    }

    public List<SortItem> getSortFields() {
        List<String> list = new ArrayList<String>();
        PropertySet properties = getListModel().getRecord().getPropertyDefs();
        for (String name : properties.getNames()) {
            if (name.endsWith("_SORT_SEQUENCE")) {
                list.add(removeSortSuffix(name));
            }
        }
        return buildSortFields(list);
    }

    /**
     * Collects the sort fields that have a sequence value, ordered by that value.
     */
    public List<SortItem> getOrderedSortFields() {
        // Works by repeated selection: each pass picks the smallest sequence value above the
        // previous pick, until a pass finds none. For example, A=2, B=0, C=1 gives B, C, A. Values
        // must be below 9999, string values are parsed as integers, and of two fields with the
        // same value only the first one met is kept.
        int last = -1;
        boolean found = true;
        List<String> list = new ArrayList<String>();
        PropertySet properties = getListModel().getRecord().getPropertyDefs();
        while (found) {
            found = false;
            int num = 9999;
            String name2 = null;
            for (String name : properties.getNames()) {
                if (name.endsWith("_SORT_SEQUENCE")) {
                    Object value = getListModel().getRecord().getValue(name);
                    if (value != null) {
                        int value2 = value instanceof String ? Integer.parseInt((String) value) : (Integer) value;
                        if (value2 > last && value2 < num) {
                            num = value2;
                            name2 = removeSortSuffix(name);
                            found = true;
                        }
                    }
                }
            }
            if (name2 != null) {
                list.add(name2);
                last = num;
            }
        }
        return buildSortFields(list);
    }

    public void applySort(String pKeyword, List<SortCriteria> pCriteria) throws ClientException, JSONException, IOException {
        EditorController pane = (EditorController) getChildController(getDialogHandle());
        getListModel().setProperty("keyword", pKeyword);
        // Old sequence and direction values are cleared for every field that currently has one;
        // the given criteria are then numbered from 0 in list order, so [name, date] gives name 0
        // and date 1.
        int priority = 0;
        List<SortItem> sorts = getOrderedSortFields();
        for (SortItem item : sorts) {
            getListModel().setProperty(item.getKey() + "_SORT_SEQUENCE", null);
            getListModel().setProperty(item.getKey() + "_SORT_DIRECTION", null);
        }
        for (SortCriteria criteria : pCriteria) {
            getListModel().setProperty(criteria.name + "_SORT_SEQUENCE", priority++);
            getListModel().setProperty(criteria.name + "_SORT_DIRECTION", criteria.direction);
        }
        // onSortApplied runs only after a save without exception, while the cache cutoff is marked
        // in every case.
        SaveResult result = pane.save(true);
        if (result != null && !result.hasException()) {
            onSortApplied();
        }
        AndroidApplicationProvider.getInstance().markCacheCutoff();
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String getTitle() {
        return "Find/Sort in List";
    }

    protected void onSortApplied() { }

    private List<SortItem> buildSortFields(List<String> pFields) {
        List<SortItem> answer = new ArrayList<SortItem>();
        // Entry 0 has a null key so a caller can offer no change; indexOfSortField relies on this
        // position.
        answer.add(new SortItem(null, "(no change)"));
        for (String pName : pFields) {
            String desc = descriptions.get(pName);
            if (desc == null) desc = pName;
            answer.add(new SortItem(pName, desc));
        }
        return answer;
    }

    private void loadDescriptions(PaneDefResult pResult) {
        for (List<CellValueList> list : pResult.getPaneDef().getDetailsDef().getRows()) {
            for (CellValueList row : list) {
                for (CellValueDef cell : row.getCellValueDefs()) {
                    FieldDef attributeDef = cell.getAttributeCellValueDef();
                    if (attributeDef != null && attributeDef.getPropertyName().endsWith("_SORT_SEQUENCE")) {
                        // The label is the tooltip with every "Direction" removed and trimmed,
                        // keyed by the property name without its suffix.
                        descriptions.put(removeSortSuffix(attributeDef.getPropertyName()), removeSuffix(attributeDef.getToolTip(), "Direction"));
                    }
                }
            }
        }

    }

    private String removeSortSuffix(String pName) {
        return removeSuffix(pName, "_SORT_SEQUENCE");
    }

    private String removeSuffix(String pName, String pSuffix) {
        // Removes every occurrence of the suffix, not only a trailing one, and always trims the
        // result.
        return (pName.contains(pSuffix) ? pName.replace(pSuffix, "") : pName).trim();
    }

}
