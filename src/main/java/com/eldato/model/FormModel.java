package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Form layout with its own component, optional header and children, all built with the same
 * session context.
 */
public class FormModel {

    private List<ComponentRef> children;
    private ComponentRef form;
    private ComponentRef header;
    private String placement;
    private boolean sizeToWindow;

    FormModel(SessionContext sessionContext, c_2 jsonObjectValue) throws b_2 {
        // When the children key check fails, children stays null rather than empty.
        if (jsonObjectValue.i("children")) {
            final c_2 jsonChildren = jsonObjectValue.f("children");
            final String jsonChildrenListType = jsonChildren.h("WS_LTYPE");
            // Only the "WSFormModelComp" list type is accepted; others throw
            // IllegalArgumentException.
            if (!jsonChildrenListType.equals("WSFormModelComp")) {
                throw new IllegalArgumentException("List type must be WSFormModelComp");
            }
            final a_2 jsonChildrenValues = jsonChildren.e("values");
            final List<ComponentRef> children = new ArrayList<>(jsonChildrenValues.a());
        	for (int i = 0; i < jsonChildrenValues.a(); i++) {
        		children.add(new ComponentRef(sessionContext, jsonChildrenValues.c(i)));
        	}
        	setChildren(children);
        }
        // form is read without a key check, unlike header and children.
        setForm(new ComponentRef(sessionContext, jsonObjectValue.f("form")));
        if (jsonObjectValue.i("header")) {
            setHeader(new ComponentRef(sessionContext, jsonObjectValue.f("header")));
        }
        setPlacement(jsonObjectValue.h("placement"));
        setSizeToWindow(jsonObjectValue.b("sizeToWindow"));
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
