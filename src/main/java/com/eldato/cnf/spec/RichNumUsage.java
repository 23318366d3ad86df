package com.eldato.cnf.spec;

/**
 * How a RichNum value is read. The names are also XML element names. The declaration order
 * matters: readers take the first usage present in this order.
 */
public enum RichNumUsage {
    Absolute,
    PercentOfParent,
    FillParent,
    Remainder,
    Undefined,
    HorizontalLeft,
    HorizontalCenter,
    HorizontalRight,
    VerticalTop,
    VerticalCenter,
    VerticalBottom
}
