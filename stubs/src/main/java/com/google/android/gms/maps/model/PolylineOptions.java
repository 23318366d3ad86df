// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): PolylineOptions.
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, takes no points; use Polyline.setPoints.
 */
public final class PolylineOptions {

    private float width = 10.0F;
    private int color = 0xff000000;
    private float zIndex;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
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
}
