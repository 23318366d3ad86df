/*
 * Styled property definition with a string value. The value key is required, so its absence throws
 * JSONException, and setValue can replace the value afterwards.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StringProperty extends StyledDef {

    private String value;

    StringProperty(JSONObject noValue) throws JSONException {
        super(noValue);
        setValue(noValue.getString("value"));
    }

    public void setValue(String value) {
        this.value = value;
    }

}
