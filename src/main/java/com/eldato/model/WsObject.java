package com.eldato.model;

import org.json.JSONException;

/**
 * Base class for objects that can be converted to their JSON form.
 */
public abstract class WsObject {

    /**
     * Subclasses that are sent as JSON must override this; the default throws.
     */
    Object toJsonObject() throws JSONException {
        throw new RuntimeException("not implemented");
    }

}
