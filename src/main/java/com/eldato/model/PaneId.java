/*
 * Wraps a pane id string; toString returns the raw value, which is null if the object was
 * constructed with null.
 */
package com.eldato.model;

public class PaneId {
	
	public PaneId(String value) {
		this.setValue(value);
	}
	
	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return getValue();
	}
	private String value;

}
