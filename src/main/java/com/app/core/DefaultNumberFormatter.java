/*
 * Formats numbers for display by inserting a grouping separator every three digits of the integer
 * part, unless the value is being edited or its property is marked as an unformatted number.
 * groupDigits splits off the sign and everything from the decimal separator on, groups the
 * remaining digits and rejoins the pieces. Both separators are static fields, filled on first use
 * and shared by all instances.
 */
package com.app.core;

import com.app.core.format.DataTypes;
import com.eldato.model.PropertyDef2;

import java.math.BigDecimal;

public class DefaultNumberFormatter implements NumberFormatter {
    /**
     * Zero means not yet chosen; the getters fill the value in on first use.
     */
    protected static char groupingSeparator = 0;
    protected static char decimalSeparator = 0;

    /**
     * A null propertyDef is allowed only when evenIfEditing is true, since the property is read
     * otherwise.
     */
    public String formatInteger(Integer anInteger, PropertyDef2 propertyDef, boolean evenIfEditing) {
        String result = anInteger.toString();
        if (!evenIfEditing && !propertyDef.matchesDataDictionaryKey(DataTypes.DATA_UNFORMATTED_NUMBER)) {
            result = groupDigits(result);
        }
        return result;
    }

    @Override
    public String formatAsPercent(BigDecimal aBigDecimal, PropertyDef2 propertyDef) {
        BigDecimal d = aBigDecimal.multiply(new BigDecimal(100));
        Long l = d.longValue();
        String s = l.toString();
        return s;
    }

    public String formatDecimal(BigDecimal aBigDecimal, PropertyDef2 propertyDef) {
        return formatDecimal(aBigDecimal, propertyDef, false);
    }

    public String formatDecimal(BigDecimal aBigDecimal, PropertyDef2 propertyDef, boolean evenIfEditing) {
        String result = aBigDecimal.toString();
        // Unlike formatInteger, a null propertyDef counts as formatted here.
        if (!evenIfEditing && (propertyDef == null || !propertyDef.matchesDataDictionaryKey(DataTypes.DATA_UNFORMATTED_NUMBER))) {
            result = groupDigits(result);
        }
        return result;
    }

    /**
     * For "-1234567.89", ".89" is set aside and the sign removed, then "567" and "234" are taken
     * from the right, leaving "1"; the result is "-1,234,567.89". Integer parts of three digits or
     * fewer come back unchanged.
     */
    public String groupDigits(String s) {
        String result = "";
        String units = "";
        char points = getDecimalSeparator();
        char grouper = getGroupingSeparator();
        int idx = s.indexOf(points);
        if (idx > -1) {
            String pre = s.substring(0, idx);
            String post = s.substring(idx, s.length());
            s = pre;
            units = post;
        }
        String sign = "";
        if (s.startsWith("-")) {
            sign = "-";
            s = s.substring(1);
        }
        while (s.length() > 3) {
            String tmp = s.substring(s.length() - 3, s.length());
            s = s.substring(0, s.length() - 3);
            if (result != "") {
                result = tmp + grouper + result;
            } else {
                result = tmp;
            }
        }
        if (result != "") {
            result = s + grouper + result;
        } else {
            result = s;
        }
        return sign + result + units;
    }

    /**
     * Does nothing; the separators do not depend on the locale passed here.
     */
    public void setLocale(String aLocale) {

    }

    /**
     * Takes the character at index 1 of the string form of 1.1, falls back to '.' if that
     * character is '1', and caches the result in the static field.
     */
    protected static char getDecimalSeparator() {
        if (decimalSeparator == 0) {
            String test = Double.valueOf("1.1").toString();
            decimalSeparator = test.charAt(1);
            if (decimalSeparator == '1') {
                //  Device is not reporting the locale properly, default to US
                decimalSeparator = '.';
            }
        }
        return decimalSeparator;
    }

    protected char getGroupingSeparator() {
        if (groupingSeparator == 0) {
            //  Test on the above, for now, make all locales use comma, this is US/UK non-euro specific only
            groupingSeparator = ',';
        }
        return groupingSeparator;
    }

}
