/*
 * Tracks an editable record as an immutable base copy plus a mutable edits record that holds only
 * the values the user changed. setProperty stores a value in edits when it differs from the base
 * and removes it when it matches again. applyRecord merges a fresh record into the base and
 * replays the pending edits on top. setRecord must run before resetEditor, hasGeoFix, applyDelta,
 * or a setProperty that has to create edits, since these all read the base record.
 */
package com.app.core.format;

import com.app.core.ValueComparator;
import com.eldato.model.ComponentKey;
import com.eldato.model.DialogResponse;
import com.eldato.model.EditorRecordDef;
import com.eldato.model.PropertyDef2;

import java.util.List;

public class EditableRecord extends RecordBase {

    private EditorRecord edits;
    private EditorRecord record;

    public EditableRecord(ComponentKey key) {
        super(key);
    }

    public EditableRecord(DialogResponse response) {
        super(response);
    }

    public void resetEditor() {
        this.edits = new EditorRecord(getRecord().getPropertyDefs(), getRecord().getRecordName());
    }

    public EditorRecord getRecord() {
        return record;
    }

    public void setRecord(EditorRecord editorRecord) {
        this.record = editorRecord;
        edits = new EditorRecord(editorRecord.getPropertyDefs(), editorRecord.getRecordName());
    }

    public boolean hasGeoFix() {

        boolean found = false;

        List<String> propertyNames = getRecord().getPropertyDefs().getNames();

        for (int i = 0; i < propertyNames.size(); i++) {

            PropertyDef2 pd = getRecord().getPropertyDefs().getPropertyDef(propertyNames.get(i));

            if (pd.getType().equals("GEO_FIX")) {

                found = true;
                break;

            }

        }

        return found;

    }

    public void applyRecord(EditorRecord record, boolean overwrite) {

        // The edits must be captured first, because setRecord replaces them with an empty record.
        // Each saved edit then goes back through setProperty, which drops it if the merged base
        // now holds the same value. Example: base name "A", edit "B", incoming "C" leaves a merged
        // base of "C" and keeps the edit "B". With overwrite, the incoming record supplies name,
        // so the edit is cleared and "C" shows.
        EditorRecord overridePlatformRecord = getEdits();

        setRecord(new EditorRecord(this.record, record));

        if (overridePlatformRecord != null) {

            for (String column : overridePlatformRecord.getPropertyDefs().getNames()) {

                if (overridePlatformRecord.hasValue(column)) {

                    setProperty(column, overridePlatformRecord.getValue(column));

                }

            }

        }

        if (overwrite && edits != null) {

            for (String column : record.getPropertyDefs().getNames()) {

                if (record.hasValue(column)) {

                    edits.clearValue(column);

                }

            }

        }

    }

    public boolean isPropertyChanged(String property) {

        Object editoVL = edits == null ? null : getEdits().getValue(property);
        Object platformVL = record == null ? null : getRecord().getValue(property);

        // Changed only if edits holds an entry for the property and that entry differs from the
        // base. An explicit null edit over a non-null base counts; null over null does not.
        return edits != null && edits.hasValue(property) && ((editoVL != null || platformVL != null) && ((editoVL == null && platformVL != null) || !ValueComparator.isEqual(platformVL, editoVL)));

    }

    public EditorRecord getEdits() {
        return edits;
    }

    public void setProperty(String name, Object value) {

        Object existingValue = record == null ? null : getRecord().getValue(name);

        if (!ValueComparator.isEqual(existingValue, value)) {

            if (edits == null)
                edits = new EditorRecord(getRecord().getPropertyDefs(), getRecord().getRecordName());

            edits.setValue(name, value);

        } else {

            if (edits != null)
                edits.clearValue(name);

        }

    }

    @Override
    public boolean isEditorRecord() {
        return true;
    }

    public void applyDelta(EditorRecordDef edrDelta) {
        getRecord().load(edrDelta);
    }

}
