// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Zoom range of the real map. */
    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;
    /** Width in pixels of the whole world at zoom 0. */
    private static final double WORLD_PX = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, clampZoom(zoom));
    }

    /**
     * Centers on the bounds, with the largest zoom at which they fit in width x height pixels less
     * padding on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // The real map throws while its view has no size; here such a view counts as 1 pixel.
        int fitWidth = Math.max(1, width - 2 * padding);
        int fitHeight = Math.max(1, height - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = lngSpan <= 0 ? MAX_ZOOM : log2(fitWidth * 360.0 / (WORLD_PX * lngSpan));
        double zoomY = latSpan <= 0 ? MAX_ZOOM : log2(fitHeight * 2.0 * Math.PI / (WORLD_PX * latSpan));
        return new CameraUpdate(bounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
