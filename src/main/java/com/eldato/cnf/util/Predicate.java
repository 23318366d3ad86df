package com.eldato.cnf.util;

public interface Predicate<T> {

    boolean eval(T arg);
}
