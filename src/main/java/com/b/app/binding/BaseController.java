/*
 * Base for controllers that pair a list-model context with a record model; each controller
 * registers itself in that context under the model's source key as soon as it is constructed.
 */
package com.b.app.binding;

import com.app.core.ClientApplication;
import com.app.core.format.RecordBase;
import com.client.app.core.control.dialog.LegacyListModel;
import com.eldato.model.ComponentKey;

public abstract class BaseController {

    private LegacyListModel context;
    private RecordBase model;

    public BaseController(LegacyListModel context, RecordBase model) {
        this.context = context;
        this.model = model;
        // This runs before any subclass constructor body, so the model must already have its
        // source set when passed in.
        getContext().putChild(getObjectId(), this);
    }

    public ClientApplication getAppContext() {
        return ClientApplication.getInstance();
    }

    public final ComponentKey getObjectId() {
        return getModel().getSource();
    }

    public RecordBase getModel() {
        return model;
    }

    public LegacyListModel getContext() {
        return context;
    }

}
