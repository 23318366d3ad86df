package com.eldato.android;

/**
 * procedural way to obtain serialized Ids
 */
public class IdProvider {

    public IdProvider() {
    }

    /**
     * Static delegate to IdGenerator. Instances hold no state.
     */
    public static int nextId() {
        return IdGenerator.nextId();
    }
}
