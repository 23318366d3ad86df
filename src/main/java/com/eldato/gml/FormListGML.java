package com.eldato.gml;

public class FormListGML extends CascadingGML {
	
	public FormListGML(TopGML topGML) {
		super(topGML);
	}

	@Override
	public boolean isFormList() {
		return true;
	}
	
	/**
	 * A form list is treated as a list type.
	 * @return true
	 */
	@Override
	public boolean isListType() {
		return true;
	}	
	
	@Override
	public void addElement(CascadingGML newElement, String propertyName) throws GMLException {
		// Always throws: a form list is a leaf and cannot take child elements.
		throw new GMLException("Invalid heirarchy.  A formList may not have children.");
	}
}
