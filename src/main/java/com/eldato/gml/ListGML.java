/*
 * Represents a list node that reports itself as both a list and a list type, and adds "actionID"
 * as its only deprecated attribute in a fresh list on each call.
 */
package com.eldato.gml;

import java.util.ArrayList;

public class ListGML extends CascadingGML {

    public ListGML(TopGML top) {
        super(top);
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    protected ArrayList<String> getDeprecatedAttributes(){
        ArrayList<String> list = new ArrayList<String>();
        list.add("actionID");
        return list;
    }
}
