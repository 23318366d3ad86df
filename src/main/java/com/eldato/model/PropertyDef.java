package com.eldato.model;

import java.util.List;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

public class PropertyDef extends Response {

    private ComponentKey requester;
    private SideEffects sideEffects;
    private EditorRecordDef sideEffectsDef;
    private String propertyName;
    private List<String> valueChanges;

    /**
     * Reads fields only when the reply is not an error. There is no initReply or redirection check
     * here, and on error every field stays null.
     */
    PropertyDef(SessionContext sessionContext, NoValue jsonObject) throws ServiceException {
        super();
        if (!isError(jsonObject)) {
            this.setRequester(new ComponentKey(sessionContext, jsonObject.getObject("requester")));
            this.setPropertyName(jsonObject.getString("propertyName"));
            if (jsonObject.hasProperty("sideEffects")) {
                this.setSideEffects(new SideEffects(sessionContext, jsonObject.getObject("sideEffects")));
            }
            if (jsonObject.hasProperty("sideEffectsDef")) {
                this.setSideEffectsDef(new EditorRecordDef(jsonObject.getObject("sideEffectsDef")));

            }
            // The "availableValueChanges" key is stored in valueChanges.
            if (jsonObject.hasProperty("availableValueChanges")) {
                // Built from getObject, unlike StringListResult, which uses getListObject.
                this.setValueChanges(ListUtil.toStringList(jsonObject.getObject("availableValueChanges")));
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

    public SideEffects getSideEffects() {
        return sideEffects;
    }

    public void setSideEffects(SideEffects sideEffects) {
        this.sideEffects = sideEffects;
    }

    public void setSideEffectsDef(EditorRecordDef sideEffectsDef) {
        this.sideEffectsDef = sideEffectsDef;
    }
}
