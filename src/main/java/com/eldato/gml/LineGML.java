/*
 * Represents a line node that answers true to isLine and refuses any child by throwing
 * GMLException from addElement.
 */
package com.eldato.gml;

public class LineGML extends CascadingGML {

    public LineGML(TopGML top) {
        super(top);
    }

    @Override
    public boolean isLine() {
        return true;
    }

    @Override
    public void addElement(CascadingGML subDefinition, String type) throws GMLException {
        throw new GMLException("Invalid heirarchy.  Line may not have children.");
    }
}
