/*
 * Holds one editor record as an object id plus a list of named property values, and keeps a frozen
 * copy of the starting values next to the current ones. setProperty never mutates a list: it
 * builds a new copy, replaces a matching entry in place or appends a new one, and so keeps the
 * originals and the current values aligned by index. getChangedProperties relies on that alignment
 * to pick out what differs, and toJsonObject sends only those entries as parallel names and
 * properties lists. Annotations read from JSON are carried along but are not written back by
 * toJsonObject.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditorRecord extends WsObject {

    private String objectId;
    private List<Property> originalProperties;
    private List<Property> properties;
    private List<DataAnnotation> propertyAnnotations;
    private DataAnnotation recordAnnotation;

    /**
     * Both public constructors start with no original properties, so every property set later
     * counts as changed.
     */
    public EditorRecord() {
        this(null, Collections.<Property>emptyList());
    }
    
    public EditorRecord(String objectId) {
        this(objectId, Collections.<Property>emptyList());
    }
    
    EditorRecord(JSONObject jsonObjectValue) throws JSONException {
        if (jsonObjectValue.has("objectId")) {
            setObjectId(jsonObjectValue.getString("objectId"));
        }
        // Names and values are paired by index: a values list shorter than the names list throws
        // IndexOutOfBoundsException, while extra values are ignored.
        final List<String> propertyNames =
            PropertyCodec.jsonToStringList(jsonObjectValue.getJSONObject("names"));
        final List<Object> propertyValues =
            PropertyCodec.jsonToObjectList(jsonObjectValue.getJSONObject("properties"));
        final List<Property> properties = new ArrayList<>(propertyNames.size());
        for (int i = 0; i < propertyNames.size(); i++) {
            properties.add(new Property(propertyNames.get(i), propertyValues.get(i)));
        }
        // Both setters copy the list, so the originals and the current properties start equal but
        // separate.
        setOriginalProperties(properties);
        setProperties(properties);

        if(jsonObjectValue.has("propertyAnnotations")){
            final JSONObject jsonPropertyAnnotations = jsonObjectValue.getJSONObject("propertyAnnotations");
            final String wsLType = jsonPropertyAnnotations.getString("WS_LTYPE");
            // The property annotation list type must be WSDataAnnotation; anything else throws
            // IllegalArgumentException.
            if (!wsLType.equals("WSDataAnnotation")) {
                throw new IllegalArgumentException(
                        "Expected list type of WSDataAnnotation: " + "WSDataAnnotation");
            }
            final JSONArray jsonListValues = jsonPropertyAnnotations.getJSONArray("values");
            final List<DataAnnotation> dataAnnotations = new ArrayList<>(jsonListValues.length());
            for (int i = 0; i < jsonListValues.length(); i++) {
                final Object dataAnnotationJsonObject = jsonListValues.get(i);
                // Entries identical to JSONObject.NULL are added as null so every later annotation keeps its
                // list position.
                if (dataAnnotationJsonObject == JSONObject.NULL) {
                    dataAnnotations.add(null);
                } else {
                    dataAnnotations.add(new DataAnnotation((JSONObject)dataAnnotationJsonObject));
                }
            }
            setPropertyAnnotations(dataAnnotations);
        }

        if(jsonObjectValue.has("recordAnnotation")){
            final JSONObject jsonRecordAnnotation = jsonObjectValue.getJSONObject("recordAnnotation");
            setRecordAnnotation(new DataAnnotation(jsonRecordAnnotation));

        }
    }

    /**
     * The given list is copied twice, once as originals and once as current properties, so later
     * changes to the caller's list affect neither.
     */
    EditorRecord(String objectId, List<Property> originalProperties) {
        setObjectId(objectId);
        setOriginalProperties(originalProperties);
        setProperties(originalProperties);
    }

    public final List<Property> getChangedProperties() {
        List<Property> result;
        // With no originals every current property is returned, as for records built by the public
        // constructors or from JSON with an empty names list.
        if (getOriginalProperties().size() == 0) {
            result = getProperties();
        } else {
            final List<Property> changed = new ArrayList<>();
            // Example: originals [a=1, b=2] and current [a=1, b=3, c=4] give [b=3, c=4], because
            // index 1 differs by value and index 2 lies past the originals.
            for (int i = 0; i < getOriginalProperties().size(); i++) {
                final Property orig = getOriginalProperties().get(i);
                final Property prop = getProperties().get(i);
                // Only the values are compared; the names at an index are taken to match because
                // setProperty never reorders or removes entries.
                if (!orig.getValue().equals(prop.getValue())) {
                    changed.add(prop);
                }
            }
            for (int i = getOriginalProperties().size(); i < getProperties().size(); i++) {
                changed.add(getProperties().get(i));
            }
            result = Collections.unmodifiableList(changed);
        }
        return result;
    }

    public final String getObjectId() {
        return objectId;
    }

    private void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public final List<Property> getOriginalProperties() {
        return originalProperties;
    }

    private void setOriginalProperties(List<Property> originalProperties) {
        this.originalProperties =
            Collections.unmodifiableList(new ArrayList<>(originalProperties));
    }

	public final List<Property> getProperties() {
        return properties;
    }

    private void setProperties(List<Property> properties) {
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
    }

    /**
     * Replaces every entry with this name, or appends one at the end when none exists, and then
     * stores a fresh unmodifiable copy; a null name throws NullPointerException before anything
     * changes.
     */
    public final void setProperty(String name, Object value) {
        if (name == null) {
            throw new NullPointerException("Property name cannot be null");
        }
        List<Property> updatedProperties = new ArrayList<>(getProperties().size());
        boolean updated = false;
        for (Property property : getProperties()) {
            if (property.getName().equals(name)) {
                updatedProperties.add(new Property(name, value));
                updated = true;
            } else {
                updatedProperties.add(property);
            }
        }
        if (!updated) {
            updatedProperties.add(new Property(name, value));
        }
        this.setProperties(updatedProperties);
    }

    public final List<DataAnnotation> getPropertyAnnotations() {
        return propertyAnnotations;
    }

    private void setPropertyAnnotations(List<DataAnnotation> propertyAnnotations) {
        // The list is wrapped, not copied, and the field stays null when the JSON had no
        // propertyAnnotations.
        this.propertyAnnotations = Collections.unmodifiableList(propertyAnnotations);
    }

    public final DataAnnotation getRecordAnnotation() {
        return recordAnnotation;
    }

    private void setRecordAnnotation(DataAnnotation recordAnnotation) {
        this.recordAnnotation = recordAnnotation;
    }

    @Override
    Object toJsonObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("WS_OTYPE", (Object) "WSEditorRecord");
        // A null object id is put as null, which in org.json leaves the key out of the JSON
        // object.
        result.put("objectId", (Object) getObjectId());
        // Only changed properties are sent, so a record whose values all match its non-empty
        // originals sends empty names and properties lists.
        final List<Property> changedProperties = getChangedProperties();
        final List<String> propertyNames = new ArrayList<>(changedProperties.size());
        final List<Object> propertyValues = new ArrayList<>(changedProperties.size());
        for (Property property : changedProperties) {
            propertyNames.add(property.getName());
            propertyValues.add(property.getValue());
        }
        result.put("names", PropertyCodec.stringListToJson(propertyNames));
        result.put("properties", PropertyCodec.objectListToJson(propertyValues));
        return result;
    }
}
