/*
 * Key and value pair, built directly or parsed from text of the form key:value. Equality and hash
 * code look only at the key, so pairs with the same key but different values are equal and fall in
 * the same hash bucket.
 */
package com.eldato.model;

public class KeyValuePair {

	private String key;
	private String value;

	public KeyValuePair(String entryString) {
		// Splits at the first colon. For example, a:b:c gives key a and value b:c; :x gives a null
		// key and value x; abc has no colon (index -1) and gives a null key and value abc; and a:
		// gives key a and an empty value.
		int index = entryString.indexOf(':');
		setKey(index <= 0 ? null : entryString.substring(0, index));
		if (index + 1 < entryString.length()) {
			setValue(entryString.substring(index + 1));
		} else {
			setValue("");
		}
	}

	public KeyValuePair(String key, String value) {
		setKey(key);
		setValue(value);
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof KeyValuePair) {
			KeyValuePair otherKVPair = (KeyValuePair) other;
			// Two null keys count as equal, and a null key never equals a non-null one.
			if (this.getKey() != null && otherKVPair.getKey() != null) {
				result = this.getKey().equals(otherKVPair.getKey());
			} else if (this.getKey() == otherKVPair.getKey()) {
				result = true;
			}
		}
		return result;
	}

	public final String getKey() {
		return key;
	}

	private void setKey(String key) {
		this.key = key;
	}

	public final String getValue() {
		return value;
	}

	private void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		// A null key hashes to 1, consistent with equals treating all null-key pairs as equal.
		return this.getKey() != null ? this.getKey().hashCode() : 1;
	}

	@Override
	public String toString() {
		// A null key prints as empty, so the pair parsed from abc prints as :abc, which parses
		// back to an equal pair.
		return "" + (getKey() == null ? "" : getKey()) + ":" + getValue();
	}
}
