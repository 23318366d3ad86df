/*
 * Remote calls shared by services that work on a dialog: closing the dialog and fetching one of
 * its pane definitions, both sent with the key's WSDialogHandle JSON as dialogHandle.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;

public class ServiceBase extends AbstractJsonService {

    protected ServiceBase(String serviceName) {
        super(serviceName);
    }
    
    public final SessionResponse close(ComponentKey componentKey)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("close");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        JSONObject result = call.perform();
        return new SessionResponse(componentKey.getSessionHandle(),result);
    }

    public final PaneDefResult getPaneDef(ComponentKey componentKey,
        PaneId paneId)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("getPaneDef");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        // Only the pane id's value is sent, not an object, and a null paneId throws
        // NullPointerException.
        call.setParam("paneId", paneId.getValue());
        JSONObject jsonResult = call.perform();
        return new PaneDefResult(jsonResult);
    }
}
