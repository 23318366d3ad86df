package com.eldato.cnf.util;

public interface Visitor<T> {

    void visit(T item);
}
