/*
 * Holds a string attribute that is either a literal or a "@const/" key; getValue resolves a key
 * through the top GML's constants for the current orientation on every call.
 */
package com.eldato.gml;

public class StringProperty extends GMLProperty {
    private String value = null;
    private String constantKey = null;

    public StringProperty(CascadingGML gml, String attributeValue) {
        super(gml);
        if(attributeValue.startsWith("@const/")) {
            this.constantKey = attributeValue;
        } else {
            this.value = attributeValue;
        }

    }

    public String getConstantKey() {
        return this.constantKey;
    }

    /**
     * For a constant, the literal value is null and the looked-up constant is returned instead.
     */
    public String getValue() {
        String out = this.value;
        if(this.constantKey != null) {
            out = this.getGml().getTopGML().getConstant(this.getOrientation(), this.constantKey);
        }

        return out;
    }

    public boolean isConstant() {
        return this.constantKey != null;
    }
}
