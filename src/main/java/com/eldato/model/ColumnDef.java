/*
 * Reads one column description from a JSON object: heading and name are required strings, while
 * nested detailsDef and propertyDef objects are parsed into DetailsDef and PropertyDef2 only when
 * present.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumnDef {

    private DetailsDef detailsDef;
    private String heading;
    private String name;
    private PropertyDef2 propertyDef;

    /**
     * getString throws JSONException when heading or name is missing, and a missing detailsDef or
     * propertyDef leaves that field null, so getPropertyDef can return null.
     */
    ColumnDef(JSONObject jsonObjectValue) throws JSONException {
        if (jsonObjectValue.has("detailsDef")) {
            setDetailsDef(new DetailsDef(jsonObjectValue.getJSONObject("detailsDef")));
        }
        setHeading(jsonObjectValue.getString("heading"));
        setName(jsonObjectValue.getString("name"));
        if (jsonObjectValue.has("propertyDef")) {
            setPropertyDef(new PropertyDef2(jsonObjectValue.getJSONObject("propertyDef")));
        }
    }

    private void setDetailsDef(DetailsDef detailsDef) {
        this.detailsDef = detailsDef;
    }

    public final String getHeading() {
        return this.heading;
    }

    private void setHeading(String heading) {
        this.heading = heading;
    }

    public final String getName() {
        return this.name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public PropertyDef2 getPropertyDef() {
        return propertyDef;
    }

    private void setPropertyDef(PropertyDef2 propertyDef) {
        this.propertyDef = propertyDef;
    }
}
