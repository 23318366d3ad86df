/*
 * Represents an ios tag: it reports isIOS as true, refuses any child with a GMLException, and
 * keeps none of its attributes.
 */
package com.eldato.gml;

public class IosGML extends CascadingGML {
	
	public static final String UNDEFINED = "undefined";

	public IosGML(TopGML top) {
		super(top);
	}

	@Override
	public boolean isIOS() {
		return true;
	}

	@Override
	public void addElement(CascadingGML e, String qualifiers) throws GMLException {
    	throw new GMLException("Invalid heirarchy.  ios may not have children.");
	}

	@Override
	public void importAttribute(String name, String value, Boolean ignore) {
		// nothing to store		
	}

}
