package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.io.IOException;

public class ServiceBase extends AbstractJsonService {

    protected ServiceBase(String serviceName) {
        super(serviceName);
    }
    
    /**
     * Closes the dialog; the response keeps the key's session handle.
     */
    public final SessionResponse close(ComponentKey componentKey)
        throws b_2, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("close");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        c_2 result = call.perform();
        return new SessionResponse(componentKey.getSessionHandle(),result);
    }

    /**
     * Only paneId.getValue() is sent, alongside the serialized dialog handle.
     */
    public final PaneDefResult getPaneDef(ComponentKey componentKey,
        PaneId paneId)
        throws b_2, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("getPaneDef");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("paneId", paneId.getValue());
        c_2 jsonResult = call.perform();
        return new PaneDefResult(jsonResult);
    }
}
