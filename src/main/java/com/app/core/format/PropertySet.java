/*
 * Indexes property definitions by name while keeping their declared order in names. A name that
 * appears twice is listed twice but maps to its last definition. Every element of the source list
 * must be a PropertyDef2 because of the cast, and getNames returns the internal list itself.
 */
package com.app.core.format;

import com.eldato.model.PropertyDef2;
import com.eldato.model.PropertyDefsDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertySet {

    private Map<String, Object> propertyDefs = new HashMap<>();
    private List<String> names;

    private PropertySet() {
    }

    public PropertySet(PropertyDefsDef propertyDefsDef) {

        this();

        names = new ArrayList<>(propertyDefsDef.getPropertyDefs().size());

        for (int i = 0; i < propertyDefsDef.getPropertyDefs().size(); i++) {

            PropertyDef2 pd = (PropertyDef2) propertyDefsDef.getPropertyDefs().get(i);

            propertyDefs.put(pd.getName(), pd);

            names.add(pd.getName());
        }

    }

    public PropertyDef2 getPropertyDef(String name) {
        return (PropertyDef2) propertyDefs.get(name);
    }

    public List<String> getNames() {
        return names;
    }

}
