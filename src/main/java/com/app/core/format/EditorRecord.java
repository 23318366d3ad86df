/*
 * Holds one record's values by property name, together with its property definitions and its cell
 * and row attributes. A stored JSONObject.NULL marks a value explicitly set to null, so hasValue
 * can tell "set to null" from "not set", while getValue reports both as null. Records built from a
 * platform record or by merging are immutable, and setValue, clearValue and setRecordName then
 * throw. The plain constructor gives the mutable record that EditableRecord uses to collect edits.
 * toUpdate turns the values back into a com.eldato.model.EditorRecord.
 */
package com.app.core.format;

import org.json.JSONObject;
import com.eldato.model.DataAnnotation;
import com.eldato.model.EditorRecordDef;
import com.eldato.model.PropertyDef2;

import java.util.HashMap;
import java.util.Map;

public class EditorRecord implements AttributedRecord {

    private PropertySet propertyDefs;
    private boolean immutable = false;
    private String recordName;
    private Map<String, Object> values;
    private Map<String, CellAttributes> cellAttributes;
    private CellAttributes rowAttributes;

    /**
     * Platform values are copied first and then overwritten by every name the editor record holds,
     * so edits win. The attribute map and row attributes are shared by reference, not copied.
     * immutable is set last because setRecordName throws once it is true. Values copied through
     * getValue arrive as Java null instead of JSONObject.NULL.
     */
    public EditorRecord(EditorRecord platformRecord, EditorRecord editorRecord) {

        this.values = new HashMap<>();

        setRecordName(platformRecord.getRecordName());
        setPropertyDefs(platformRecord.getPropertyDefs());

        for (String column : platformRecord.getPropertyDefs().getNames())
            values.put(column, platformRecord.getValue(column));

        this.cellAttributes = platformRecord.getCellAttributes();
        this.rowAttributes = platformRecord.getRowAttributes();

        for (String name : editorRecord.getPropertyDefs().getNames())
            if (editorRecord.hasValue(name))
                values.put(name, editorRecord.getValue(name));

        this.immutable = true;

    }

    public EditorRecord(PropertySet propertyDefs, String recordName) {

        this.values = new HashMap<>();

        setPropertyDefs(propertyDefs);
        setRecordName(recordName);

    }

    public EditorRecord(com.eldato.model.EditorRecord editorRecord, EditorRecordDef editorRecordDef) {

        this.values = new HashMap<>();

        setPropertyDefs(new PropertySet(editorRecordDef));

        for (int i = 0; i < editorRecord.getProperties().size(); i++)
            values.put(editorRecord.getProperties().get(i).getName(), editorRecord.getProperties().get(i).getValue());

        setRecordName(editorRecord.getObjectId());

        immutable = true;

        if (editorRecord.getPropertyAnnotations() != null) {

            cellAttributes = new HashMap<>();

            // Annotations line up with property names by index, so annotation i belongs to the
            // i-th defined property. A null annotation still gets an explicit null entry, and more
            // annotations than names make get(i) throw.
            for (int i = 0; i < editorRecord.getPropertyAnnotations().size(); i++) {

                String column = getPropertyDefs().getNames().get(i);
                DataAnnotation da = editorRecord.getPropertyAnnotations().get(i);

                if (da != null) {
                    cellAttributes.put(column, new CellAttributes(da));
                } else {
                    cellAttributes.put(column, null);
                }

            }

        }

        if (editorRecord.getRecordAnnotation() != null) {
            this.rowAttributes = new CellAttributes(editorRecord.getRecordAnnotation());
        }

    }

    @Override
    public final Map<String, CellAttributes> getCellAttributes() {
        return cellAttributes;
    }

    @Override
    public final CellAttributes getRowAttributes() {
        return rowAttributes;
    }

    public PropertySet getPropertyDefs() {
        return propertyDefs;
    }

    private void setPropertyDefs(PropertySet propertyDefs) {
        this.propertyDefs = propertyDefs;
    }

    public String getRecordName() {
        return recordName;
    }

    private void setRecordName(String recordName) {

        if (immutable) {
            throw new RuntimeException("Editor record is immutable.");
        }

        this.recordName = recordName;

    }

    public Object getValue(String name) {

        Object value = values.get(name);

        return value == JSONObject.NULL ? null : value;

    }

    public boolean hasValue(String name) {

        return values.containsKey(name);

    }

    public void clearValue(String name) {

        if (immutable) {
            throw new RuntimeException("Editor record is immutable.");
        }

        values.remove(name);

    }

    public void setValue(String name, Object value) {

        if (immutable) {
            throw new RuntimeException("Editor record is immutable.");
        }

        PropertyDef2 pd = getPropertyDefs().getPropertyDef(name);

        if (pd == null)
            throw new RuntimeException("Cannot set property " + name);

        values.put(name, value == null ? JSONObject.NULL : value);

    }

    public com.eldato.model.EditorRecord toUpdate() {

        com.eldato.model.EditorRecord result = new com.eldato.model.EditorRecord(getRecordName());

        // Every stored key needs a property definition, since pd is dereferenced. Binary
        // references are left out unless they are file uploads. Java null values, which merged
        // records can hold, are sent as JSONObject.NULL.
        for (String key : values.keySet()) {

            PropertyDef2 pd = getPropertyDefs().getPropertyDef(key);

            boolean isFile = pd.isBinaryRef() && pd.matchesDataDictionaryKey(DataTypes.DATA_UPLOAD_FILE);

            if (!pd.isBinaryRef() || isFile) {

                Object value = values.get(key);

                result.setProperty(key, value == null ? JSONObject.NULL : value);

            }

        }

        return result;

    }

    /**
     * Replaces only the definitions and keeps the values. It does not check immutable, so it also
     * works on the merged base record that EditableRecord.applyDelta updates.
     */
    public void load(EditorRecordDef edrDelta) {
        setPropertyDefs(new PropertySet(edrDelta));
    }

}
