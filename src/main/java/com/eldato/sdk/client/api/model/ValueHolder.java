package com.eldato.sdk.client.api.model;

/**
 * A wrapper around a property value; ValueComparator compares the wrapped value, not the wrapper.
 */
public interface ValueHolder {

    Object getValue();

}
