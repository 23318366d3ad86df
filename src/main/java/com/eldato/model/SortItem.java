/*
 * Pairs a key with a value where only the key defines identity: equals and hashCode ignore the
 * value, so two items with the same key count as one in a set.
 */
package com.eldato.model;

import com.eldato.util.StringUtils;

public class SortItem extends ModelBase {
    
    private String key;
    private String value;

    public SortItem() {}
    
    public SortItem(String key, String value) {
        setKey(key);
        setValue(value);
    }
    
    @Override
	public boolean equals(Object other) {
		if(other instanceof SortItem) {
			return StringUtils.equalsNullSafe(this.getKey(), ((SortItem)other).getKey());
		} else {
			return false;
		}
	}

	public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
	
	@Override
	public int hashCode() {
		return getKey() == null ? 0 : getKey().hashCode();
	}

    @Override
	public String toString() {
		// A null key prints as empty text but a null value prints as null, so new SortItem(null,
		// null) gives ":null".
		return (getKey()==null?"":getKey()) + ":" + getValue();
	}
}
