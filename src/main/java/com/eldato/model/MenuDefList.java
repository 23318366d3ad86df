/*
 * Parses a reply that lists top-level menu entries; each entry of the WSMenuDef-tagged list
 * becomes a MenuDef, which in turn parses its own children.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

public class MenuDefList extends DialogReply {

	private List<MenuDef> menuDefs;

	MenuDefList(JSONObject jsonObject) throws JSONException {
		super();
		// Without a menuDefs key the list stays null; with an empty values array it becomes an
		// empty list.
		if (jsonObject.has("menuDefs")) {
			JSONObject map = jsonObject.getJSONObject("menuDefs");
			String listType = (String) map.getString("WS_LTYPE");
			// Any other list tag aborts with IllegalArgumentException.
			if (!listType.equals("WSMenuDef")) {
				throw new IllegalArgumentException("List type must be WSMenuDef");
			}
			JSONArray array = map.getJSONArray("values");
			List<MenuDef> list = new ArrayList<MenuDef>(array.length());
			for(int i=0; i < array.length(); i++) {
				MenuDef menuDef = new MenuDef(array.getJSONObject(i));
				list.add(menuDef);
			}
			this.setMenuDefs(list);
		}
	}
	
	final public List<MenuDef> getMenuDefs() {
		return menuDefs;
	}
	
	final public void setMenuDefs(List<MenuDef> menuDefs) {
		this.menuDefs = menuDefs;
	}

}
