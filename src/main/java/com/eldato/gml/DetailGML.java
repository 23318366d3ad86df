/*
 * Marks a detail element and adds actionID to the deprecated attributes reported by the parent
 * class.
 */
package com.eldato.gml;

import java.util.ArrayList;

public class DetailGML extends CascadingGML{

	public DetailGML(TopGML cmgr) {
		super(cmgr);
	}

	@Override
	public boolean isDetail() {
		return true;
	}

	@Override
	protected ArrayList<String> getDeprecatedAttributes() {
		ArrayList<String> deprecatedList = super.getDeprecatedAttributes();
		deprecatedList.add("actionID");
		return deprecatedList;
	}

}
