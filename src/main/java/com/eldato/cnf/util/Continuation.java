package com.eldato.cnf.util;

/**
 * Receives the result of an asynchronous DataSource request.
 */
public interface Continuation<T> {

    void eval(T result);
}
