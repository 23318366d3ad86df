package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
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
     * A workbench without "actions" is rejected. The action list must be typed
     * "WSWorkbenchLaunchAction", the same WS_OTYPE that WorkbenchMenuEntry writes. Actions are
     * parsed before id and name, so a bad action aborts construction before those are read.
     */
    Workbench(c_2 noHashMap) throws b_2 {
        if (!noHashMap.i("actions"))
            throw new IllegalArgumentException("WSWorkbench must have actions");
        c_2 actionsListNoHashMap = noHashMap.f("actions");
        String WS_LTYPE = actionsListNoHashMap.h("WS_LTYPE");
        if (!WS_LTYPE.equals("WSWorkbenchLaunchAction"))
            throw new IllegalArgumentException("List type must be WSWorkbenchLaunchAction");
        a_2 valuesArray = actionsListNoHashMap.e("values");
        List<WorkbenchMenuEntry> actions = new ArrayList<WorkbenchMenuEntry>(valuesArray.a());
        for (int i = 0; i < valuesArray.a(); i++) {
            c_2 noValue = valuesArray.c(i);
            WorkbenchMenuEntry workbenchMenuEntry = new WorkbenchMenuEntry(noValue);
            actions.add(workbenchMenuEntry);
        }
        this.setActions(actions);
        this.setId(noHashMap.h("id"));
        this.setName(noHashMap.h("name"));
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
         * Rejects any list type but "WSWorkbench". Unlike the sort list parser, this returns a
         * mutable list, with entries in server order.
         */
        static List<Workbench> parseList(c_2 noValue) throws b_2 {
            String WS_LTYPE = noValue.h("WS_LTYPE");
            if (!WS_LTYPE.equals("WSWorkbench"))
                throw new IllegalArgumentException("List type must be WSWorkbench");
            a_2 valuesArray = noValue.e("values");
            List<Workbench> workbenches = new ArrayList<Workbench>(valuesArray.a());
            for (int i = 0; i < valuesArray.a(); i++) {
                c_2 noValueJS = valuesArray.c(i);
                Workbench workbench = new Workbench(noValueJS);
                workbenches.add(workbench);
            }
            return workbenches;
        }
    }
}
