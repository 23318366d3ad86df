package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Model class representing an entry in a workbench menu
 */
public class WorkbenchMenuEntry extends WsObject {

    private String iconBase;
    private String id;
    private String name;
    private String workbenchId;

    WorkbenchMenuEntry(c_2 noHashMap) throws b_2 {
        this.setIconBase(noHashMap.h("iconBase"));
        this.setId(noHashMap.h("id"));
        this.setName(noHashMap.h("name"));
        this.setWorkbenchId(noHashMap.h("workbenchId"));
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

    /**
     * Writes the "WSWorkbenchLaunchAction" type tag that Workbench requires on its action lists,
     * so an entry round-trips. The (Object) casts fix which a overload is chosen.
     */
    @Override
    Object toJsonObject() throws b_2 {
        c_2 noValue = new c_2();
        noValue.a("WS_OTYPE", (Object) "WSWorkbenchLaunchAction");
        noValue.a("iconBase", (Object) this.getIconBase());
        noValue.a("id", (Object) this.getId());
        noValue.a("name", (Object) this.getName());
        noValue.a("workbenchId", (Object) this.getWorkbenchId());
        return noValue;
    }

}
