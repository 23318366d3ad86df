/*
 * Builds one result row from a query record, pairing values and annotations with the definition's
 * property names by position and turning annotations into CellAttributes. getValue reports a
 * stored JSONObject.NULL as null, the same convention EditorRecord uses.
 */
package com.app.core.format;

import org.json.JSONObject;
import com.eldato.model.DataAnnotation;
import com.eldato.model.QueryRecord;

import java.util.HashMap;
import java.util.Map;

public class Row implements AttributedRecord {

    private String rowId;
    private RecordDef definition;
    private Map<String, Object> values;
    private Map<String, CellAttributes> cellAttributes;
    private CellAttributes rowAttributes;

    public Row(RecordDef definition, QueryRecord queryRecord) {

        this.definition = definition;
        this.rowId = queryRecord.getObjectId();
        values = new HashMap<>();

        // The i-th property value belongs to the i-th defined name, so the query record must carry
        // at least as many values as the definition has names, in the same order; extra values are
        // ignored.
        for (int i = 0; i < this.definition.getNames().size(); i++)
            values.put(this.definition.getNames().get(i), queryRecord.getProperties().get(i));

        if (queryRecord.getPropertyAnnotations() != null) {

            cellAttributes = new HashMap<>();

            // As with values, annotation i belongs to name i; a null annotation is stored as an
            // explicit null entry, which CellAttributes treats like a missing one.
            for (int i = 0; i < queryRecord.getPropertyAnnotations().size(); i++) {

                String column = getDefinition().getNames().get(i);
                DataAnnotation da = queryRecord.getPropertyAnnotations().get(i);

                if (da != null) {
                    cellAttributes.put(column, new CellAttributes(da));
                } else {
                    cellAttributes.put(column, null);
                }

            }

        }

        if (queryRecord.getRecordAnnotation() != null)
            rowAttributes = new CellAttributes(queryRecord.getRecordAnnotation());

    }

    public final String getRowId() {
        return rowId;
    }

    @Override
    public final Map<String, CellAttributes> getCellAttributes() {
        return cellAttributes;
    }

    public RecordDef getDefinition() {
        return definition;
    }

    @Override
    public final CellAttributes getRowAttributes() {
        return rowAttributes;
    }

    public Object getValue(String propertyName) {

        Object value = values.get(propertyName);

        return value == JSONObject.NULL ? null : value;

    }

}
