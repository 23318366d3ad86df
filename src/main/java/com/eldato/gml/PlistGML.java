/*
 * Represents a node holding a comma-separated list of property names and refusing children.
 * importPropertyNames splits, trims and validates the names, and hasFiller later checks them for
 * the "*filler" entry. A rejected list raises a RuntimeException wrapping the GMLException before
 * anything is assigned, so propertyNames keeps its previous value, starting as an empty array.
 */
package com.eldato.gml;

import java.util.ArrayList;

public class PlistGML extends CascadingGML {
    public String[] propertyNames = new String[0];

    public PlistGML(TopGML top) {
        super(top);
    }

    /**
     * Requires an exact, case-sensitive match; an empty name list gives false.
     */
    public boolean hasFiller() {
        boolean found = false;
        String[] names = this.propertyNames;
        int count = names.length;

        for(int i = 0; i < count; ++i) {
            String name = names[i];
            if(name.equals("*filler")) {
                found = true;
                break;
            }
        }

        return found;
    }

    public boolean isPlist() {
        return true;
    }

    public void addElement(CascadingGML subDefinition, String type) throws GMLException {
        throw new GMLException("Invalid heirarchy.  plist may not have children.");
    }

    /**
     * A null or empty attribute also ends here as a RuntimeException, not as a silently empty
     * list.
     */
    public void importPropertyNames(String attributeValue) {
        try {
            this.propertyNames = this.parseSize(attributeValue);
        } catch (GMLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    protected ArrayList<String> getDeprecatedAttributes() {
        return super.getDeprecatedAttributes();
    }

    /**
     * Example: " a, *filler ,b" gives ["a", "*filler", "b"]; each trimmed name is validated before
     * it is stored back into the array.
     */
    private String[] parseSize(String src) throws GMLException {
        if(src == null || src.isEmpty()) {
            throw new GMLException("Empty property list ignored");
        } else {
            String[] arr = src.split(",");

            for(int i = 0; i < arr.length; ++i) {
                String name = arr[i].trim();
                this.parseFieldWidth(name);
                arr[i] = name;
            }

            return arr;
        }
    }

    // Validates special property names such as *filler or *const[...]
    private void parseFieldWidth(String name) throws GMLException {
        boolean isValid = true;
        String constPrefix;

        // Plain names and "@const/" names pass unchecked; of names starting with "*", only the
        // four literal forms and "*const" followed by at least three characters, whose first and
        // last characters pass the bracket check, are accepted. Example: "*constAB" is rejected on
        // length alone.
        if(name.startsWith("*")) {
            if(!name.equals("*filler") && !name.equals("*all") && !name.equals("*remaining") && !name.equals("*repeatOption")) {
                if(name.startsWith("*const")) {
                    if(name.length() < "*const".length() + 3) {
                        isValid = false;
                    } else {
                        constPrefix = name.substring("*const".length());
                        if(constPrefix.charAt(0) != 91 || constPrefix.charAt(constPrefix.length() - 1) != 93) {
                            isValid = false;
                        }
                    }
                } else {
                    isValid = false;
                }
            }
        } else if(name.startsWith("@const/")) {
        }

        if(!isValid) {
            throw new GMLException("Property: " + name + " is an unknown or ill formatted special type");
        }
    }
}
