/*
 * A container element that rejects constant, list and detail elements as direct children and
 * passes other children to the parent class.
 */
package com.eldato.gml;

public class DivGML extends CascadingGML{

	public DivGML(TopGML cmgr) {
		super(cmgr);
	}

	@Override
	public boolean isDiv() {
		return true;
	}

	@Override
	public void addElement(CascadingGML aElement, String aTagName) throws GMLException {
		if(aElement.isConstant() || aElement.isList()  || aElement.isDetail())
			throw new GMLException("Invalid heirarchy.  " + aElement.getClass().getName() + " cannot be a direct child of a Div");
		super.addElement(aElement, aTagName);
	}

}
