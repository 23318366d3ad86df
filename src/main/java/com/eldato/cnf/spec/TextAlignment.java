package com.eldato.cnf.spec;

public enum TextAlignment {
    Left,
    Center,
    Right
}
