/*
 * Contract for turning integers, decimals and percentages into display text, where evenIfEditing
 * and the property definition decide whether digit grouping applies, as DefaultNumberFormatter
 * shows.
 */
package com.app.core;

import com.eldato.model.PropertyDef2;

import java.math.BigDecimal;

public interface NumberFormatter {

    public String formatInteger(Integer anInteger, PropertyDef2 propertyDef, boolean evenIfEditing);

    public String formatDecimal(BigDecimal aBigDecimal, PropertyDef2 propertyDef);

    public String formatDecimal(BigDecimal aBigDecimal, PropertyDef2 propertyDef, boolean evenIfEditing);

    public void setLocale(String aLocale);

    public String formatAsPercent(BigDecimal aBigDecimal, PropertyDef2 propertyDef);

}
