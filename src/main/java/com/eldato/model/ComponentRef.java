package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Reference to a pane component; label, paneId and title stay null when their key checks fail.
 */
public class ComponentRef {

    private String label;
    private PaneId paneId;
    private DialogResponse redirection;
    private String title;

    ComponentRef(SessionContext sessionContext, c_2 jsonObjectValue)
        throws b_2 {
        if (jsonObjectValue.i("label")) {
            setLabel(jsonObjectValue.h("label"));
        }
        if (jsonObjectValue.i("paneId")) {
            setPaneId(new PaneId(jsonObjectValue.h("paneId")));
        }
        // redirection is always built, using the session context passed in by the caller.
        setRedirection(new DialogResponse(sessionContext, jsonObjectValue.f("redirection")));
        if (jsonObjectValue.i("title")) {
            setTitle(jsonObjectValue.h("title"));
        }
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setPaneId(PaneId paneId) {
        this.paneId = paneId;
    }

    public final DialogResponse getRedirection() {
        return redirection;
    }

    public final void setRedirection(DialogResponse redirection) {
        this.redirection = redirection;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
