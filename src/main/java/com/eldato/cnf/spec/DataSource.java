package com.eldato.cnf.spec;

import com.eldato.cnf.CNFAnnotations;
import com.eldato.cnf.util.Continuation;
import com.eldato.cnf.util.Map;
import com.eldato.cnf.util.Vector;

/**
 * Supplies and stores the values a native form shows. Each request names the component id and its
 * binding. Every request also has a form that delivers its result to a Continuation.
 */
public interface DataSource {

    /** Colours to apply to the bound value. */
    CNFAnnotations annotations(String id, Binding binding);

    /** The values a picker may offer for the binding. */
    Vector<Object> availableValues(String id, Binding binding);

    void availableValues(String id, Binding binding, Continuation<Vector<Object>> completion);

    /** The text shown for the value in the given mode. */
    String format(Object value, FormMode formMode, String id, Binding binding);

    void format(Object value, FormMode formMode, String id, Binding binding, Continuation<String> completion);

    /** Is the whole form read-only? */
    boolean isReadOnly();

    void isReadOnly(Continuation<Boolean> completion);

    /** Is the bound value read-only? */
    boolean isReadOnly(String id, Binding binding);

    void isReadOnly(String id, Binding binding, Continuation<Boolean> completion);

    MetaValue metaValue(String id, Binding binding);

    void metaValue(String id, Binding binding, Continuation<MetaValue> completion);

    /** Turns entered text into a value of the bound type. */
    Object parse(String id, String str, Binding binding);

    void parse(String id, String str, Binding binding, Continuation<Object> completion);

    /** Stores a changed value. */
    void setValue(Object value, String id, Binding binding);

    void setValue(Object value, String id, Binding binding, Continuation<Void> completion);

    /** The other values, by binding path, that change when the value is set. */
    Map<String, Object> sideEffects(Object value, String id, Binding binding);

    void sideEffects(Object value, String id, Binding binding, Continuation<Map<String, Object>> completion);

    /** The current value of the binding. */
    <T> T value(String id, Binding binding);

    <T> void value(String id, Binding binding, Continuation<T> completion);
}
