/*
 * Callbacks a component uses to report errors, navigation, menu responses, selection and value
 * changes, and focus gained or lost by property name.
 */
package com.eldato.android.component;

import com.eldato.model.MenuDef;

public interface ValueChangeListener {

	public void onError(String errMsg);
	public void onNavigate(String navProps);
	public void onResponse(MenuDef menuDef);

    public void onSelectionChanged(MultiSelectionSpinner multiSelectionSpinner, String errMsg);
    public void onValueChanged(String name, Object oldValue, Object newValue);
    public void onFocusGained(String propertyName);
    public void onFocusLost(String propertyName);
	
}
