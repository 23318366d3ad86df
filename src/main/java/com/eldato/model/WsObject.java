package com.eldato.model;

import com.b.b.b_2;

/**
 * Base class for objects that can be converted to their JSON form.
 */
public abstract class WsObject {

    /**
     * Subclasses that are sent as JSON must override this; the default throws.
     */
    Object toJsonObject() throws b_2 {
        throw new RuntimeException("not implemented");
    }

}
