package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortPropertyDef extends PropertyDef2 {

    private String direction;

    /**
     * The "direction" key is stored through setDataDictionaryKey.
     */
    SortPropertyDef(c_2 noValue) throws b_2 {
        super(noValue);
        setDataDictionaryKey(noValue.h("direction"));
    }

    private void setDataDictionaryKey(String pValue) {
        direction = pValue;
    }

    final static class SortPropertyDefList {

        /**
         * Rejects any WS_LTYPE other than "WSSortPropertyDef". The result is unmodifiable, so
         * callers cannot add or remove entries. An empty values array gives an empty list.
         */
        final static List<SortPropertyDef> parseList(c_2 noValue) throws b_2 {

            String WS_LTYPE = noValue.h("WS_LTYPE");
            if (!WS_LTYPE.equals("WSSortPropertyDef")) {
                throw new IllegalArgumentException("List type must be WSSortPropertyDef");
            }
            a_2 valuesArray = noValue.e("values");
            List<SortPropertyDef> list = new ArrayList<SortPropertyDef>(valuesArray.a());

            for (int i = 0; i < valuesArray.a(); i++) {
                SortPropertyDef propertyDef = new SortPropertyDef(valuesArray.c(i));
                list.add(propertyDef);
            }
            return Collections.unmodifiableList(list);
        }
    }
}
