package com.eldato.gml;

public class StyleGML extends CascadingGML {
    public String name;

    public StyleGML(TopGML top) {
        super(top);
    }

    public boolean isStyle() {
        return true;
    }

    public void addElement(CascadingGML subDefinition, String type) throws GMLException {
        throw new GMLException("Invalid heirarchy.  Styles may not have children");
    }

    /**
     * Outside strict mode every GMLException is dropped, including those from the base class.
     * Qualifiers are then silently ignored.
     */
    public void importAttribute(String key, String attributeValue, Boolean isInherited) throws GMLException {
        try {
            if(key.equals("name")) {
                StringProperty property = new StringProperty(this, attributeValue);
                // Constants are loaded only when the tree is finalized, and styleNames are matched
                // as written while it is imported, so a constant-backed style name is registered
                // under its "@const/..." key.
                this.name = property.isConstant() ? property.getConstantKey() : property.getValue();
                this.getTopGML().addStyle(this.name, this);
            } else if(key.equals("qualifiers")) {
                if(this.strictMode) {
                    throw new GMLException("Qualifiers are not currently supported on Style.  You may use constants on the Style for qualified content.");
                }
            } else {
                super.importAttribute(key, attributeValue, isInherited);
            }
        } catch (GMLException e) {
            if(this.strictMode) {
                throw e;
            }
        }

    }
}
