package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class TextDef extends PaneDef {

    private String paneStyle;
    private String textTitleMessage;

    public final void setName(String pValue) {
        this.paneStyle = pValue;
    }

    public final void setTitle(String pValue) {
        this.textTitleMessage = pValue;
    }

    /**
     * The setters are public and final, so these values can be replaced after parsing but not
     * overridden.
     */
    TextDef(c_2 noValue) throws b_2 {
        super(noValue);
        this.setName(noValue.h("paneStyle"));
        this.setTitle(noValue.h("textTitleMessage"));
    }

}
