/*
 * Represents a table list node that reports itself as both a table list and a list type, and
 * refuses any child by throwing GMLException.
 */
package com.eldato.gml;

public class TableListGML extends CascadingGML {

    public TableListGML(TopGML top) {
        super(top);
    }

    @Override
    public boolean isTableList() {
        return true;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    public void addElement(CascadingGML subDefinition, String type) throws GMLException {
        throw new GMLException("Invalid heirarchy.  A tableList may not have children.");
    }
}
