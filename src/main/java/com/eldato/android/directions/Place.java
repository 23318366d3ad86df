package com.eldato.android.directions;

import com.google.android.gms.maps.model.LatLng;

/**
 * A tapped map point: its position, the label shown for it (a row's description or "Dropped pin")
 * and whether it is the dropped pin rather than a row marker.
 */
public class Place {

    private final LatLng location;
    private final String label;
    private final boolean dropPin;

    public Place(LatLng location, String label, boolean isDropPin) {
        this.location = location;
        this.label = label;
        this.dropPin = isDropPin;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDropPin() {
        return dropPin;
    }
}
