package com.app.core;

/**
 * Texts ValueFormatter shows for a date, time or date-time property that holds no such value.
 */
public abstract class EmptyValues {

    public static final String EMPTY_DATE = "";

    public static final String EMPTY_TIME = "";

    public static final String EMPTY_DATE_TIME = "";

}
