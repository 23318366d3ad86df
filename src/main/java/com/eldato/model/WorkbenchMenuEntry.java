/*
 * One launch action in a workbench menu: icon base, id, name and owning workbench id, all required
 * when read from JSON. toJsonObject writes them back under the same keys, tagged with WS_OTYPE
 * WSWorkbenchLaunchAction.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class representing an entry in a workbench menu
 */
public class WorkbenchMenuEntry extends WsObject {

    private String iconBase;
    private String id;
    private String name;
    private String workbenchId;

    WorkbenchMenuEntry(JSONObject noHashMap) throws JSONException {
        this.setIconBase(noHashMap.getString("iconBase"));
        this.setId(noHashMap.getString("id"));
        this.setName(noHashMap.getString("name"));
        this.setWorkbenchId(noHashMap.getString("workbenchId"));
    }

    public String getIconBase() {
        return iconBase;
    }

    public void setIconBase(String iconBase) {
        this.iconBase = iconBase;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkbenchId() {
        return workbenchId;
    }

    public void setWorkbenchId(String workbenchId) {
        this.workbenchId = workbenchId;
    }

    @Override
    Object toJsonObject() throws JSONException {
        JSONObject noValue = new JSONObject();
        noValue.put("WS_OTYPE", (Object) "WSWorkbenchLaunchAction");
        noValue.put("iconBase", (Object) this.getIconBase());
        noValue.put("id", (Object) this.getId());
        noValue.put("name", (Object) this.getName());
        noValue.put("workbenchId", (Object) this.getWorkbenchId());
        return noValue;
    }

}
