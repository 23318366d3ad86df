package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;
import com.webservice.json.ValueArray;

public class MenuDefList extends DialogReply {

	private List<MenuDef> menuDefs;

	/**
	 * Unlike other replies, this does not call initReply and does not check for errors.
	 */
	MenuDefList(NoValue jsonObject) throws ServiceException {
		super();
		// Without "menuDefs", getMenuDefs returns null.
		if (jsonObject.hasProperty("menuDefs")) {
			NoValue map = jsonObject.getObject("menuDefs");
			String listType = (String) map.getString("WS_LTYPE");
			// A wrong list type throws before any entry is parsed.
			if (!listType.equals("WSMenuDef")) {
				throw new IllegalArgumentException("List type must be WSMenuDef");
			}
			ValueArray array = map.getArray("values");
			List<MenuDef> list = new ArrayList<MenuDef>(array.size());
			for(int i=0; i < array.size(); i++) {
				MenuDef menuDef = new MenuDef(array.get(i));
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
