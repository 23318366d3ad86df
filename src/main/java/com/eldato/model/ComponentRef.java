/*
 * Parses a reference to a form component: a required redirection, read as a DialogResponse bound
 * to the given session, plus an optional label, pane id and title.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentRef {

    private String label;
    private PaneId paneId;
    private DialogResponse redirection;
    private String title;

    ComponentRef(SessionContext sessionContext, JSONObject jsonObjectValue)
        throws JSONException {
        if (jsonObjectValue.has("label")) {
            setLabel(jsonObjectValue.getString("label"));
        }
        if (jsonObjectValue.has("paneId")) {
            setPaneId(new PaneId(jsonObjectValue.getString("paneId")));
        }
        // Unlike the other members, redirection is required: getJSONObject throws JSONException
        // when it is missing, so every constructed reference has a non-null redirection, while
        // label, paneId and title stay null when their keys are absent.
        setRedirection(new DialogResponse(sessionContext, jsonObjectValue.getJSONObject("redirection")));
        if (jsonObjectValue.has("title")) {
            setTitle(jsonObjectValue.getString("title"));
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
