/*
 * Property definition that adds a sort direction read from the required direction key; the private
 * setDataDictionaryKey stores into direction. The nested SortPropertyDefList checks that the
 * list's WS_LTYPE is WSSortPropertyDef, parses each element of values in order, and returns an
 * unmodifiable list, so callers cannot add or remove entries.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortPropertyDef extends PropertyDef2 {

    private String direction;

    SortPropertyDef(JSONObject noValue) throws JSONException {
        super(noValue);
        setDataDictionaryKey(noValue.getString("direction"));
    }

    private void setDataDictionaryKey(String pValue) {
        direction = pValue;
    }

    final static class SortPropertyDefList {

        final static List<SortPropertyDef> parseList(JSONObject noValue) throws JSONException {

            String WS_LTYPE = noValue.getString("WS_LTYPE");
            // A wrong tag throws IllegalArgumentException before any element is read, and an empty
            // values array gives an empty list.
            if (!WS_LTYPE.equals("WSSortPropertyDef")) {
                throw new IllegalArgumentException("List type must be WSSortPropertyDef");
            }
            JSONArray valuesArray = noValue.getJSONArray("values");
            List<SortPropertyDef> list = new ArrayList<SortPropertyDef>(valuesArray.length());

            for (int i = 0; i < valuesArray.length(); i++) {
                SortPropertyDef propertyDef = new SortPropertyDef(valuesArray.getJSONObject(i));
                list.add(propertyDef);
            }
            return Collections.unmodifiableList(list);
        }
    }
}
