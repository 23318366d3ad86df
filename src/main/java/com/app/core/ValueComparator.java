/*
 * Compares property values of mixed types for equality and order. Long and Integer are compared by
 * numeric value, and ValueHolder wrappers are unwrapped recursively on either side. BigDecimal
 * values are compared with compareTo, so scale is ignored, and strings go through
 * normalizeLineEndings first. Other pairs use equals or compareTo, and isLessThan and isNotEqual
 * are derived from the first two methods.
 */
package com.app.core;

import com.eldato.sdk.client.api.model.ValueHolder;
import com.eldato.util.StringUtils;

import java.math.BigDecimal;

public abstract class ValueComparator {

    /**
     * Two nulls are equal. A null left side is unequal to any plain value but is compared with the
     * content of a ValueHolder, so null equals a holder of null. Long 5 and Integer 5 are equal
     * here, although Long.equals would say no.
     */
    public static boolean isEqual(Object lProperty, Object rProperty) {
        boolean result = true;
        if (!(lProperty == null && rProperty == null)) {
            if (lProperty == null && rProperty != null && !(rProperty instanceof ValueHolder)) {
                result = false;
            } else if (lProperty instanceof Long && rProperty instanceof Integer) {
                result = lProperty.equals(new Long(((Integer) rProperty).intValue()));
            } else if (lProperty instanceof Integer && rProperty instanceof Long) {
                result = rProperty.equals(new Long(((Integer) lProperty).intValue()));
            } else if (lProperty instanceof ValueHolder) {
                result = isEqual(((ValueHolder) lProperty).getValue(), rProperty);
            } else if (rProperty instanceof ValueHolder) {
                result = isEqual(lProperty, ((ValueHolder) rProperty).getValue());
            }
            // Big Decimal can be equal but not share the same number of DP
            else if (lProperty instanceof BigDecimal && rProperty instanceof BigDecimal) {
                // So 1.0 and 1.00 compare as equal, while BigDecimal.equals would not.
                result = ((BigDecimal) lProperty).compareTo((BigDecimal) rProperty) == 0;
            } else if (lProperty instanceof String && rProperty instanceof String) {
                result = StringUtils.normalizeLineEndings((String) lProperty).equals(StringUtils.normalizeLineEndings((String) rProperty));
            } else {
                result = lProperty.equals(rProperty);
            }
        }
        return result;
    }

    /**
     * A null left side is never greater. Pairs that are not both Comparable are never greater, and
     * Comparable pairs of unlike types reach compareTo, which may throw ClassCastException.
     */
    public static boolean isGreaterThan(Object lProperty, Object rProperty) {
        boolean result = true;
        if (lProperty == null && rProperty == null) {
            result = false;
        } else if (lProperty == null && rProperty != null) {
            result = false;
        } else if (lProperty instanceof Long && rProperty instanceof Integer) {
            result = ((Long) lProperty).longValue() > ((Integer) rProperty).intValue();
        } else if (lProperty instanceof Integer && rProperty instanceof Long) {
            result = ((Integer) lProperty).intValue() > ((Long) rProperty).longValue();
        } else if (lProperty instanceof ValueHolder) {
            result = isGreaterThan(((ValueHolder) lProperty).getValue(), rProperty);
        } else if (rProperty instanceof ValueHolder) {
            result = isGreaterThan(lProperty, ((ValueHolder) rProperty).getValue());
        } else if (lProperty instanceof BigDecimal && rProperty instanceof BigDecimal) {
            result = ((BigDecimal) lProperty).compareTo((BigDecimal) rProperty) > 0;
        } else if (lProperty instanceof Comparable && rProperty instanceof Comparable) {
            result = ((Comparable) lProperty).compareTo((Comparable) rProperty) > 0;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Anything neither equal nor greater counts as less, so isLessThan(null, 5) is true, as is a
     * non-null value compared against null.
     */
    public static boolean isLessThan(Object lProperty, Object rProperty) {
        return !isEqual(lProperty, rProperty) && !isGreaterThan(lProperty, rProperty);
    }

    public static boolean isNotEqual(Object lProperty, Object rProperty) {
        return !isEqual(lProperty, rProperty);
    }

}
