package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Form pane definition with an optional header reference and an ordered list of pane references.
 */
public class FormDef extends PaneDef {

    private String borderStyle;
    private String formLayout;
    private String formStyle;
    private PaneRef headerDefRef;
    private List<PaneRef> paneDefRefs;

    FormDef(c_2 jsonObjectValue) throws b_2 {
        super(jsonObjectValue);

        // setName stores borderStyle and setTitle stores formLayout, not a name or title.
        setName(jsonObjectValue.h("borderStyle"));
        setTitle(jsonObjectValue.h("formLayout"));
        setFormStyle(jsonObjectValue.h("formStyle"));
        if (jsonObjectValue.i("headerDefRef")) {
            setHeaderDefRef(new PaneRef(jsonObjectValue.f("headerDefRef")));
        }

        c_2 paneDefRefsJson = jsonObjectValue.f("paneDefRefs");
        String paneRefType = paneDefRefsJson.h("WS_LTYPE");
        // Any list type other than "WSPaneDefRef" throws IllegalArgumentException before any
        // reference is built.
        if (!paneRefType.equals("WSPaneDefRef")) {
            throw new IllegalArgumentException(
                    "Expected list type of WSPaneDefRef: " + paneRefType);
        }
        a_2 listValues = paneDefRefsJson.e("values");
        List<PaneRef> paneDefRefs = new ArrayList<>(listValues.a());
        for (int i = 0; i < listValues.a(); i++) {
            paneDefRefs.add(new PaneRef(listValues.c(i)));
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

    /**
     * Stores the list as given, neither copied nor wrapped, so callers can still modify it.
     */
    public final void setPaneDefRefs(List<PaneRef> paneDefRefs) {
        this.paneDefRefs = paneDefRefs;
    }
}
