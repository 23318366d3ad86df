package com.eldato.cnf.util;

public interface Function1<T, R> {

    R eval(T arg);
}
