package com.eldato.gml;

/**
 * Thrown while reading or checking GML when an element or attribute is not valid.
 */
public class GMLException extends Exception {

    public GMLException(String message) {
        super(message);
    }
}
