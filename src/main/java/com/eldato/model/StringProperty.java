package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class StringProperty extends StyledDef {

    private String value;

    /**
     * value is read after StyledDef has taken its own fields from noValue.
     */
    StringProperty(c_2 noValue) throws b_2 {
        super(noValue);
        setValue(noValue.h("value"));
    }

    public void setValue(String value) {
        this.value = value;
    }

}
