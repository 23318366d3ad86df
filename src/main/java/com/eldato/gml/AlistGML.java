/*
 * Holds a comma-separated list of action IDs. The element may have no children and lists actionID
 * as a deprecated attribute.
 */
package com.eldato.gml;

import java.util.ArrayList;

public class AlistGML extends CascadingGML{

	public String[] actionIDs;

	public AlistGML(TopGML cmgr) {
		super(cmgr);
	}

	@Override
	public boolean isAlist() {
		return true;
	}

	@Override
	public void addElement(CascadingGML aElement, String aTagName) throws GMLException {
		throw new GMLException("Invalid heirarchy.  alist may not have children.");
	}

	/**
	 * Leaves actionIDs unchanged when the list is null or empty; otherwise " a, b " becomes [a,
	 * b].
	 */
	public void importActionNames(String actionIDlist) {
		try {
			actionIDs = parseSize(actionIDlist);
		} catch (GMLException e) {
			// an empty action list is ignored
			e.printStackTrace();
		}
	}

	@Override
	protected ArrayList<String> getDeprecatedAttributes() {
		ArrayList<String> deprecatedList = super.getDeprecatedAttributes();
		deprecatedList.add("actionID");
		return deprecatedList;
	}

	/**
	 * Entries are trimmed but not dropped, so a,,b keeps an empty middle ID.
	 */
	private String[] parseSize(String measureStr) throws GMLException {
		if(measureStr == null || measureStr.isEmpty())
			throw new GMLException("Empty action list ignored");
		String[] toReturn = measureStr.split(",");
		for(int i = 0; i < toReturn.length; i++){
			toReturn[i] = toReturn[i].trim();
		}
		return toReturn;
	}

}
