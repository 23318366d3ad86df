/*
 * Represents one menu entry read from JSON: optional action, icon, label, mode, name, type and
 * directive strings, a visibility flag, and nested child entries. For a menuDefs list tagged
 * WSMenuDef, the constructor recurses into MenuDef for each entry, so a tree of any depth is built
 * in one pass. The nested MenuDefParser applies the same check and parsing to a standalone list
 * object. The query methods derive flags from the stored directive and mode strings.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

public class MenuDef extends WsObject {

	private String actionId;
	private String iconName;
	private String directive;
	private String label;
	private List<MenuDef> menuDefs;
	private String mode;
	private String name;
	private String type;
	/**
	 * Defaults to true, so an entry is shown unless the JSON sets showOnMenu to false.
	 */
	private boolean showOnMenu = true;

	public MenuDef(JSONObject jsonObject) throws JSONException {
		super();
		if (jsonObject.has("actionId")) {
			this.setActionId(jsonObject.getString("actionId"));
		}
		if (jsonObject.has("directive")) {
			this.setDirective(jsonObject.getString("directive"));
		}
		if (jsonObject.has("iconName")) {
			this.setIconName(jsonObject.getString("iconName"));
		}
		if (jsonObject.has("label")) {
			this.setLabel(jsonObject.getString("label"));
		}
		if (jsonObject.has("mode")) {
			this.setMode(jsonObject.getString("mode"));
		}
		// A present menuDefs object with a tag other than WSMenuDef fails with
		// IllegalArgumentException; when the key is absent, menuDefs stays null rather than
		// becoming an empty list.
		if (jsonObject.has("menuDefs")) {
			JSONObject map = jsonObject.getJSONObject("menuDefs");
			String listType = (String) map.getString("WS_LTYPE");
			if (!listType.equals("WSMenuDef")) {
				throw new IllegalArgumentException(
						"List type must be WSMenuDef");
			}
			JSONArray array = map.getJSONArray("values");
			List<MenuDef> innerMenuDefs = new ArrayList<MenuDef>(array.length());
			for (int i = 0; i < array.length(); i++) {
				MenuDef innerMenuDef = new MenuDef(array.getJSONObject(i));
				innerMenuDefs.add(innerMenuDef);
			}
			this.setMenuDefs(innerMenuDefs);
		}
		if (jsonObject.has("showOnMenu")) {
			this.setShowOnMenu(jsonObject.getBoolean("showOnMenu"));
		}
		if (jsonObject.has("name")) {
			this.setName(jsonObject.getString("name"));
		}
		if (jsonObject.has("type")) {
			this.setType(jsonObject.getString("type"));
		}
	}

	final public String getActionId() {
		return this.actionId;
	}

	final public boolean isShowOnMenu() {
		return showOnMenu;
	}

	final public void setShowOnMenu(boolean showOnMenu) {
		this.showOnMenu = showOnMenu;
	}

	final public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	final public String getIconName() {
		return iconName;
	}

	final public void setDirective(String directive) {
		this.directive = directive;
	}

	final public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	final public String getLabel() {
		return label;
	}

	final public void setLabel(String label) {
		this.label = label;
	}

	final public List<MenuDef> getMenuDefs() {
		return menuDefs;
	}

	final public void setMenuDefs(List<MenuDef> menuDefs) {
		this.menuDefs = menuDefs;
	}

	final public void setMode(String mode) {
		this.mode = mode;
	}

	final public String getName() {
		return name;
	}

	final public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Exact, case-sensitive match: "PRESAVE" yields true, while "presave" or a null directive
	 * yields false.
	 */
	final public boolean isPresave() {
		return (directive != null && directive.equals("PRESAVE"));
	}

	/**
	 * Looks for the letter R anywhere in mode: mode "RW" is both readable and writable, and "W" is
	 * only writable. Calls contains on mode directly, so mode must have been read from the JSON.
	 */
	public boolean isReadable() {
		return this.mode.contains("R");
	}

	public boolean isWritable() {
		return this.mode.contains("W");
	}

	static final class MenuDefParser {

		/**
		 * Parses the same way as the constructor's nested branch, but takes the list object itself
		 * and returns a new list instead of storing it.
		 */
		static final List<MenuDef> parse(JSONObject menuDefs) throws JSONException {

			String listType = (String) menuDefs.getString("WS_LTYPE");
			if (!listType.equals("WSMenuDef")) {
				throw new IllegalArgumentException("List type must be WSMenuDef");
			}
			JSONArray array = menuDefs.getJSONArray("values");
			List<MenuDef> menuDefList = new ArrayList<MenuDef>(array.length());
			for (int i = 0; i < array.length(); i++) {
				MenuDef menuDef = new MenuDef(array.getJSONObject(i));
				menuDefList.add(menuDef);
			}
			return menuDefList;
		}
	}
}
