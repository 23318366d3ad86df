/*
 * Pairs a raw value with its display text, formatting through ValueFormatter when built with a
 * property, and compares and hashes by the raw value only, so two instances with different text
 * but equal values are equal.
 */
package com.eldato.android.component;

import com.app.core.ValueFormatter;
import com.eldato.model.PropertyDef2;

public class DisplayValue {
	protected static String EMPTY_TEXT = "";
	protected Object value;
	protected String display;
	
	public DisplayValue(Object value, PropertyDef2 property) {
		this.value = value;
		// A null value skips formatting and shows the empty text.
		if(value == null) {
			display = EMPTY_TEXT;
		} else {
			display = ValueFormatter.format(value, property, false);
		}
	}

	public DisplayValue(Object value, String display) {
		this.value = value;
		this.display = display;
	}

	/**
	 * @return the display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return display;
	}
	
	@Override
	public boolean equals(Object dv) {
		if(dv != null && dv instanceof DisplayValue) {
			
			// Two null values are equal; a null value here against a non-null one falls through to
			// false.
			if(((DisplayValue)dv).getValue() == null && getValue() == null) return true;
			if(getValue() != null) return getValue().equals(((DisplayValue)dv).getValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 0;
		if(getValue() != null) result = getValue().hashCode();
		return result;
	}
}
