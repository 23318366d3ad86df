/*
 * Pane definition adding a pane style and a title message, both required in the JSON. setName
 * stores into paneStyle and setTitle into textTitleMessage.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TextDef extends PaneDef {

    private String paneStyle;
    private String textTitleMessage;

    public final void setName(String pValue) {
        this.paneStyle = pValue;
    }

    public final void setTitle(String pValue) {
        this.textTitleMessage = pValue;
    }

    TextDef(JSONObject noValue) throws JSONException {
        super(noValue);
        this.setName(noValue.getString("paneStyle"));
        this.setTitle(noValue.getString("textTitleMessage"));
    }

}
