/*
 * Parses the layout of a form: a required form component, an optional header, optional child
 * components, a placement string and a size-to-window flag. Every component is read as a
 * ComponentRef bound to the same session context, so each component's redirection reply belongs to
 * that session.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

public class FormModel {

    private List<ComponentRef> children;
    private ComponentRef form;
    private ComponentRef header;
    private String placement;
    private boolean sizeToWindow;

    FormModel(SessionContext sessionContext, JSONObject jsonObjectValue) throws JSONException {
        // Without a children key the list stays null rather than empty; with one, the list type
        // must be WSFormModelComp, or IllegalArgumentException is thrown.
        if (jsonObjectValue.has("children")) {
            final JSONObject jsonChildren = jsonObjectValue.getJSONObject("children");
            final String jsonChildrenListType = jsonChildren.getString("WS_LTYPE");
            if (!jsonChildrenListType.equals("WSFormModelComp")) {
                throw new IllegalArgumentException("List type must be WSFormModelComp");
            }
            final JSONArray jsonChildrenValues = jsonChildren.getJSONArray("values");
            final List<ComponentRef> children = new ArrayList<>(jsonChildrenValues.length());
        	for (int i = 0; i < jsonChildrenValues.length(); i++) {
        		children.add(new ComponentRef(sessionContext, jsonChildrenValues.getJSONObject(i)));
        	}
        	setChildren(children);
        }
        // form, placement and sizeToWindow are required, and getJSONObject, getString or
        // getBoolean throws JSONException when one is missing.
        setForm(new ComponentRef(sessionContext, jsonObjectValue.getJSONObject("form")));
        if (jsonObjectValue.has("header")) {
            setHeader(new ComponentRef(sessionContext, jsonObjectValue.getJSONObject("header")));
        }
        setPlacement(jsonObjectValue.getString("placement"));
        // getBoolean also accepts the strings true and false, ignoring case.
        setSizeToWindow(jsonObjectValue.getBoolean("sizeToWindow"));
    }

    public final List<ComponentRef> getChildren() {
		return children;
	}
	
	public final void setChildren(List<ComponentRef> children) {
		this.children = children;
	}

	public final ComponentRef getForm() {
        return form;
    }

    public final void setForm(ComponentRef form) {
        this.form = form;
    }

    public final void setHeader(ComponentRef header) {
        this.header = header;
    }

    public final void setPlacement(String placement) {
        this.placement = placement;
    }

    public final void setSizeToWindow(boolean sizeToWindow) {
        this.sizeToWindow = sizeToWindow;
    }
}
