package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class ColumnDef {

    private DetailsDef detailsDef;
    private String heading;
    private String name;
    private PropertyDef2 propertyDef;

    /**
     * Details and property definitions are built only when their key checks pass and otherwise
     * stay null; heading and name are always read.
     */
    ColumnDef(c_2 jsonObjectValue) throws b_2 {
        if (jsonObjectValue.i("detailsDef")) {
            setDetailsDef(new DetailsDef(jsonObjectValue.f("detailsDef")));
        }
        setHeading(jsonObjectValue.h("heading"));
        setName(jsonObjectValue.h("name"));
        if (jsonObjectValue.i("propertyDef")) {
            setPropertyDef(new PropertyDef2(jsonObjectValue.f("propertyDef")));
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
