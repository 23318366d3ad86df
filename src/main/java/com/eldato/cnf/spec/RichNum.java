/*
 * Pairs a number with a RichNumUsage tag, so one type can carry absolute sizes, percentages of a
 * parent, and alignment or fill markers. Shared constants cover the common tags and the query
 * methods test the tag. The arithmetic methods always return values tagged Absolute, so any
 * percentage or alignment meaning is dropped.
 */
package com.eldato.cnf.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that can serve as both a positioning constraint and
 * dimension specifier
 */
public class RichNum {

    /**
     * Percent-of-parent constants; the value field is 25, 33 or 50 rather than a fraction.
     */
    static public final RichNum pop25 =
            new RichNum(25, RichNumUsage.PercentOfParent);

    static public final RichNum pop33 =
            new RichNum(33, RichNumUsage.PercentOfParent);

    static public final RichNum pop50 =
            new RichNum(50, RichNumUsage.PercentOfParent);

    static public final RichNum Zero =
            new RichNum(0);

    /**
     * Tag-only constants: the value is 0 and only usage carries meaning.
     */
    static public final RichNum FillParent =
            new RichNum(0, RichNumUsage.FillParent);

    static public final RichNum HorizontalCenter =
            new RichNum(0, RichNumUsage.HorizontalCenter);

    static public final RichNum HorizontalLeft =
            new RichNum(0, RichNumUsage.HorizontalLeft);

    static public final RichNum HorizontalRight =
            new RichNum(0, RichNumUsage.HorizontalRight);

    static public final RichNum Remainder =
            new RichNum(0, RichNumUsage.Remainder);

    static public final RichNum Undefined =
            new RichNum(0, RichNumUsage.Undefined);

    static public final RichNum VerticalBottom =
            new RichNum(0, RichNumUsage.VerticalBottom);

    static public final RichNum VerticalCenter =
            new RichNum(0, RichNumUsage.VerticalCenter);

    static public final RichNum VerticalTop =
            new RichNum(0, RichNumUsage.VerticalTop);

    /**
     * Wraps each double as an Absolute RichNum in input order; a call with no arguments yields an
     * empty list.
     */
    static public List<RichNum> asList(double... values) {
        ArrayList<RichNum> list = new ArrayList<>(values.length);
        for (double value : values) {
            list.add(new RichNum(value));
        }
        return list;
    }

    public final double value;
    public final RichNumUsage usage;

    public RichNum(double value, RichNumUsage usage) {
        this.value = value;
        this.usage = usage;
    }

    public RichNum(double value) {
        this.value = value;
        this.usage = RichNumUsage.Absolute;
    }

    /**
     * The result is Absolute whatever this.usage is: pop50.add(10) gives RichNum(60, Absolute).
     */
    public RichNum add(double value) {
        return new RichNum(this.value + value);
    }

    /**
     * Division by 0 follows double arithmetic: a positive value gives Infinity and a value of 0
     * gives NaN.
     */
    public RichNum divideBy(double value) {
        return new RichNum(this.value / value);
    }

    /**
     * Compares value with == and usage by enum identity, so 0.0 and -0.0 match, while a NaN value
     * never equals even itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof RichNum) {
            RichNum otherNum = (RichNum) o;
            result =
                    this.value == otherNum.value && this.usage == otherNum.usage;
        }
        return result;
    }

    /**
     * Truncates value to int and adds the usage ordinal. Equal objects share value and usage, so
     * their hashes agree, while e.g. 2.3 and 2.7 with the same usage collide.
     */
    @Override
    public int hashCode() {
        return (int) this.value + this.usage.ordinal();
    }

    public boolean isAbsolute() {
        return usage == RichNumUsage.Absolute;
    }

    /**
     * True for every usage except Undefined, including Absolute and the alignment tags.
     */
    public boolean isDefined() {
        return usage != RichNumUsage.Undefined;
    }

    public boolean isFillParent() {
        return usage == RichNumUsage.FillParent;
    }

    public boolean isHorizontalCenter() {
        return usage == RichNumUsage.HorizontalCenter;
    }

    public boolean isHorizontalLeft() {
        return usage == RichNumUsage.HorizontalLeft;
    }

    public boolean isHorizontalRight() {
        return usage == RichNumUsage.HorizontalRight;
    }

    public boolean isPercentOfParent() {
        return usage == RichNumUsage.PercentOfParent;
    }

    public boolean isRemainder() {
        return usage == RichNumUsage.Remainder;
    }

    public boolean isUndefined() {
        return usage == RichNumUsage.Undefined;
    }

    public boolean isVerticalBottom() {
        return usage == RichNumUsage.VerticalBottom;
    }

    public boolean isVerticalCenter() {
        return usage == RichNumUsage.VerticalCenter;
    }

    public boolean isVerticalTop() {
        return usage == RichNumUsage.VerticalTop;
    }

    /**
     * Like add, this drops the tag: pop25.multiply(2) yields RichNum(50, Absolute), not a
     * percentage.
     */
    public RichNum multiply(double value) {
        return new RichNum(this.value * value);
    }

    public RichNum subtract(double value) {
        return new RichNum(this.value - value);
    }

    @Override
    public String toString() {
        return "RichNum(usage=" + usage + ",value=" + value + ")";
    }

}
