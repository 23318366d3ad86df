/*
 * Workbench model read from server JSON: an id, a name and its launch actions. The constructor
 * requires an actions list tagged WS_LTYPE WSWorkbenchLaunchAction and turns each element of its
 * values array, in order, into a WorkbenchMenuEntry. WorkbenchList parses a list tagged
 * WSWorkbench in the same way, one Workbench per element. A wrong tag throws
 * IllegalArgumentException and a missing key throws JSONException, so one bad element aborts the
 * whole list.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class representing user workbenches
 */
public class Workbench {

    private List<WorkbenchMenuEntry> actions;
    private String id;
    private String name;

    /**
     * Actions are parsed before id and name, so a reply missing both actions and id reports the
     * actions problem. An empty values array gives an empty action list.
     */
    Workbench(JSONObject noHashMap) throws JSONException {
        if (!noHashMap.has("actions"))
            throw new IllegalArgumentException("WSWorkbench must have actions");
        JSONObject actionsListNoHashMap = noHashMap.getJSONObject("actions");
        String WS_LTYPE = actionsListNoHashMap.getString("WS_LTYPE");
        if (!WS_LTYPE.equals("WSWorkbenchLaunchAction"))
            throw new IllegalArgumentException("List type must be WSWorkbenchLaunchAction");
        JSONArray valuesArray = actionsListNoHashMap.getJSONArray("values");
        List<WorkbenchMenuEntry> actions = new ArrayList<WorkbenchMenuEntry>(valuesArray.length());
        for (int i = 0; i < valuesArray.length(); i++) {
            JSONObject noValue = valuesArray.getJSONObject(i);
            WorkbenchMenuEntry workbenchMenuEntry = new WorkbenchMenuEntry(noValue);
            actions.add(workbenchMenuEntry);
        }
        this.setActions(actions);
        this.setId(noHashMap.getString("id"));
        this.setName(noHashMap.getString("name"));
    }

    public List<WorkbenchMenuEntry> getActions() {
        return actions;
    }

    public void setActions(List<WorkbenchMenuEntry> actions) {
        this.actions = actions;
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

    final static class WorkbenchList {
        /**
         * Unlike SortPropertyDefList, this returns a plain ArrayList that callers can modify.
         */
        static List<Workbench> parseList(JSONObject noValue) throws JSONException {
            String WS_LTYPE = noValue.getString("WS_LTYPE");
            if (!WS_LTYPE.equals("WSWorkbench"))
                throw new IllegalArgumentException("List type must be WSWorkbench");
            JSONArray valuesArray = noValue.getJSONArray("values");
            List<Workbench> workbenches = new ArrayList<Workbench>(valuesArray.length());
            for (int i = 0; i < valuesArray.length(); i++) {
                JSONObject noValueJS = valuesArray.getJSONObject(i);
                Workbench workbench = new Workbench(noValueJS);
                workbenches.add(workbench);
            }
            return workbenches;
        }
    }
}
