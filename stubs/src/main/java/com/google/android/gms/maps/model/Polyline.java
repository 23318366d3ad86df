// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): Polyline.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private final float width;
    private final int color;
    private final float zIndex;
    private List<LatLng> points = new ArrayList<LatLng>();

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
    }

    public void setPoints(List<LatLng> points) {
        // The real polyline copies the list, so later changes to the caller's list are not seen.
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
