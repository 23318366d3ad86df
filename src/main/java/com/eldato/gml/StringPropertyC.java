package com.eldato.gml;

/**
 * A StringProperty set by a conditional itself (its expandable value follows from the
 * conditional's own attributes), so the check that forbids expandable on a conditional lets it
 * through.
 */
public class StringPropertyC extends StringProperty {

    public StringPropertyC(CascadingGML gml, String attributeValue) {
        super(gml, attributeValue);
    }
}
