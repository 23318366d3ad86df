package com.eldato.cnf.spec;

/**
 * Unchecked failure while reading, building or showing a native form.
 */
public class NativeFormsException extends RuntimeException {

    public NativeFormsException(String message) {
        super(message);
    }

    public NativeFormsException(String message, Throwable cause) {
        super(message, cause);
    }

    public NativeFormsException(Throwable cause) {
        super(cause);
    }
}
