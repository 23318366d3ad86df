/*
 * Parses a response about one property. When readException returns false, it reads the requesting
 * component key and the property name, both required, then optional side effects, a side-effects
 * record definition and a list of available value changes. The session context goes only to
 * ComponentKey and EditorResult2.
 */
package com.eldato.model;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;

public class PropertyDef extends Response {

    private ComponentKey requester;
    private EditorResult2 sideEffects;
    private EditorRecordDef sideEffectsDef;
    private String propertyName;
    private List<String> valueChanges;

    PropertyDef(SessionContext sessionContext, JSONObject jsonObject) throws JSONException {
        super();
        // When readException returns true, every field stays null.
        if (!readException(jsonObject)) {
            this.setRequester(new ComponentKey(sessionContext, jsonObject.getJSONObject("requester")));
            this.setPropertyName(jsonObject.getString("propertyName"));
            // Each optional part is parsed only if its key is present, leaving the field null
            // otherwise.
            if (jsonObject.has("sideEffects")) {
                this.setSideEffects(new EditorResult2(sessionContext, jsonObject.getJSONObject("sideEffects")));
            }
            if (jsonObject.has("sideEffectsDef")) {
                this.setSideEffectsDef(new EditorRecordDef(jsonObject.getJSONObject("sideEffectsDef")));

            }
            // The JSON key availableValueChanges feeds the valueChanges field, converted to
            // strings by PropertyCodec.jsonToStringList.
            if (jsonObject.has("availableValueChanges")) {
                this.setValueChanges(PropertyCodec.jsonToStringList(jsonObject.getJSONObject("availableValueChanges")));
            }
        }
    }

    public void setValueChanges(List<String> valueChanges) {
        this.valueChanges = valueChanges;
    }

    final public void setRequester(ComponentKey requester) {
        this.requester = requester;
    }

    final public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public EditorResult2 getSideEffects() {
        return sideEffects;
    }

    public void setSideEffects(EditorResult2 sideEffects) {
        this.sideEffects = sideEffects;
    }

    public void setSideEffectsDef(EditorRecordDef sideEffectsDef) {
        this.sideEffectsDef = sideEffectsDef;
    }
}
