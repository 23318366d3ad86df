/*
 * Extends a property set with a name, taken from the query's default action id, and with the
 * query's sort property definitions keyed by name. Each sort definition must be a SortPropertyDef,
 * and a repeated name keeps the last one.
 */
package com.app.core.format;

import com.eldato.model.QueryRecordDef;
import com.eldato.model.SortPropertyDef;

import java.util.HashMap;
import java.util.Map;

public class RecordDef extends PropertySet {

    private String name;
    private Map<String, SortPropertyDef> fieldDefs = new HashMap<>();

    public RecordDef(QueryRecordDef queryRecordDef) {
        super(queryRecordDef);

        setName(queryRecordDef.getDefaultActionId());

        for (int i = 0; i < queryRecordDef.getSortPropertyDefs().size(); i++) {

            SortPropertyDef pd = (SortPropertyDef) queryRecordDef.getSortPropertyDefs().get(i);

            fieldDefs.put(pd.getName(), pd);

        }

    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

}
