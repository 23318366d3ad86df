/*
 * Parses a form pane definition on top of PaneDef: border style, layout and form style are
 * required strings, a header pane reference is optional, and the child pane references must arrive
 * as a list typed WSPaneDefRef and are kept in their JSON order.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

public class FormDef extends PaneDef {

    private String borderStyle;
    private String formLayout;
    private String formStyle;
    private PaneRef headerDefRef;
    private List<PaneRef> paneDefRefs;

    FormDef(JSONObject jsonObjectValue) throws JSONException {
        super(jsonObjectValue);

        // Here setName stores the border style and setTitle stores the form layout; a missing key
        // throws JSONException.
        setName(jsonObjectValue.getString("borderStyle"));
        setTitle(jsonObjectValue.getString("formLayout"));
        setFormStyle(jsonObjectValue.getString("formStyle"));
        if (jsonObjectValue.has("headerDefRef")) {
            setHeaderDefRef(new PaneRef(jsonObjectValue.getJSONObject("headerDefRef")));
        }

        JSONObject paneDefRefsJson = jsonObjectValue.getJSONObject("paneDefRefs");
        String paneRefType = paneDefRefsJson.getString("WS_LTYPE");
        // Any other list type throws IllegalArgumentException before a single reference is built.
        if (!paneRefType.equals("WSPaneDefRef")) {
            throw new IllegalArgumentException(
                    "Expected list type of WSPaneDefRef: " + paneRefType);
        }
        JSONArray listValues = paneDefRefsJson.getJSONArray("values");
        List<PaneRef> paneDefRefs = new ArrayList<>(listValues.length());
        for (int i = 0; i < listValues.length(); i++) {
            paneDefRefs.add(new PaneRef(listValues.getJSONObject(i)));
        }
        setPaneDefRefs(paneDefRefs);
    }

    public void setName(String name) {
        this.borderStyle = name;
    }

    public final String getFormLayout() {
        return formLayout;
    }

    public void setTitle(String title) {
        this.formLayout = title;
    }

    public void setFormStyle(String formStyle) {
        this.formStyle = formStyle;
    }

    public final void setHeaderDefRef(PaneRef headerDefRef) {
        this.headerDefRef = headerDefRef;
    }

    public final List<PaneRef> getPaneDefRefs() {
        return paneDefRefs;
    }

    public final void setPaneDefRefs(List<PaneRef> paneDefRefs) {
        // The list is stored as given, with no copy or unmodifiable wrapper, so callers of
        // getPaneDefRefs can modify it.
        this.paneDefRefs = paneDefRefs;
    }
}
