/*
 * Collects named constants for lookup; the element may not have children.
 */
package com.eldato.gml;

import java.util.HashMap;
import java.util.Map;

public class ConstGML extends CascadingGML{

	private HashMap<String, String> constants;

	public ConstGML(TopGML cmgr) {
		super(cmgr);
		constants = new HashMap<>();
	}

	public Map<String, String> getAllConstants(){
		return constants;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	public void addConstant(String name, String value){
		// Keys carry the @const/ prefix, so getConstant takes the full text such as @const/x.
		// Adding a name twice keeps the last value.
		String insertKey = "@const/" + name;
		constants.put(insertKey, value);
	}

	@Override
	public void addElement(CascadingGML aElement, String aTagName) throws GMLException {
		throw new GMLException("Invalid heirarchy.  Constants may not have children");
	}

	public String getConstant(String aKey) {
		return constants.get(aKey);
	}

}
